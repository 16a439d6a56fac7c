/*
 * Settings for one module, passed to the service start alongside MRGServiceParams; each one can
 * produce a copy of itself.
 */
package games.my.mrgs;

/**
 * Parameters that the app hands to one module when the service starts.
 */
public interface MRGSModuleParams {
    MRGSModuleParams copy();
}
