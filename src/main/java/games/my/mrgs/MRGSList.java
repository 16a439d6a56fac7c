package games.my.mrgs;

import java.util.ArrayList;

/**
 * A list of JSON-like values.
 */
public class MRGSList extends ArrayList<Object> {
}
