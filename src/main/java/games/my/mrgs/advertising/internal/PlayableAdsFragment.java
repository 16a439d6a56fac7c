/*
 * Full-screen dialog that looks up an advert by the index in its arguments, builds a view for its
 * campaign's type from files already in the ad cache directory, and reports shows, taps and
 * closing back to that advert. onCreate resolves the advert. onCreateView builds a frame holding
 * the content and a close button, then calls onShown. onDismiss calls onClosed and finishes the
 * host activity. A missing or out-of-range index leaves the advert null, so the view dismisses
 * itself at once.
 */
package games.my.mrgs.advertising.internal;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

/**
 * Shows the advert's loaded campaign full screen: the playable's page, the image or the video,
 * with a close button. A tap on the campaign opens its link.
 */
public final class PlayableAdsFragment extends DialogFragment {
    /**
     * Null until onCreate finds a matching advert, and stays null when the index is absent or out
     * of range.
     */
    private MRGSAdvertImpl advert;

    static PlayableAdsFragment newFragmentInstance() {
        return new PlayableAdsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // A missing argument bundle or key yields -1, which the range check below rejects.
        final int id = getArguments() != null ? getArguments().getInt(MRGSAdvertImpl.ADVERTISING_ID, -1) : -1;
        final MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        // The index must lie in [0, count). With 3 adverts, ids 0 to 2 resolve and 3 leaves the
        // advert null.
        if (module != null && id >= 0 && id < module.getAdvertisingCount()) {
            advert = module.getAdvertising(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(getActivity());
        final MRGSAdvertisingCampaign campaign = advert != null ? advert.getCampaign() : null;
        // Without a campaign there is nothing to show, so the dialog closes and an empty frame is
        // returned.
        if (campaign == null) {
            dismiss();
            return root;
        }
        final File cacheDir = MRGSAdvertisingUtils.getCacheDir(getActivity());
        final View content;
        switch (campaign.getType()) {
            case PLAYABLE:
                final WebView page = new WebView(getActivity());
                // Every navigation the page attempts goes to the advert as a click with that URL.
                // Returning true stops the WebView from loading it, so the playable's links never
                // replace the page.
                page.setWebViewClient(new WebViewClient() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        advert.onClicked(getActivity(), url);
                        return true;
                    }
                });
                // A null path means there is no background file. Otherwise the cached image fills
                // the frame and the page is set to colour 0, fully transparent, so the image shows
                // through.
                final String background = MRGSAdvertisingUtils.getPlayableAdsBackground(cacheDir, campaign);
                if (background != null) {
                    root.setBackground(Drawable.createFromPath(background));
                    page.setBackgroundColor(0);
                }
                // Loads the playable as a file URI built from its cached local path.
                page.loadUrl(Uri.fromFile(new File(MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(cacheDir, campaign))).toString());
                content = page;
                break;
            case VIDEO:
                final VideoView video = new VideoView(getActivity());
                // Plays the cached video straight away, with no media controls attached.
                video.setVideoPath(MRGSAdvertisingUtils.getVideoLocalFilePath(cacheDir, campaign));
                video.start();
                content = video;
                break;
            // STATIC and UNKNOWN both land here and show the cached image. A missing or unreadable
            // file decodes to null and leaves the view empty.
            default:
                final ImageView image = new ImageView(getActivity());
                image.setImageBitmap(BitmapFactory.decodeFile(MRGSAdvertisingUtils.getImageLocalFilePath(cacheDir, campaign)));
                content = image;
                break;
        }
        // The page already reports taps through its WebViewClient, so only the image and the video
        // get a listener that opens the campaign's link.
        if (!(content instanceof WebView)) {
            content.setOnClickListener(v -> advert.onClicked(getActivity(), campaign.getLink()));
        }
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Button close = new Button(getActivity());
        close.setText(android.R.string.cancel);
        close.setOnClickListener(v -> dismiss());
        // Added after the content, so it draws above it at the frame's top-left corner.
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The show is reported as soon as the view is built.
        advert.onShown(getActivity());
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports the close only if an advert was found, then finishes the host activity, so the
        // dialog and its activity end together.
        super.onDismiss(dialog);
        if (advert != null) {
            advert.onClosed();
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
