package tools.taxi.indigo;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LinkHandlingWebViewClient extends WebViewClient {


    /**
     * Used on API 24 and later. Both branches return true because the client performs the
     * navigation itself, either through an intent or through loadUrl.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request.getUrl().getHost() == null || request.getUrl().toString().startsWith("tel:") || request.getUrl().toString().startsWith("whatsapp://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app opens the link, so the page stays as it is.
            }
            return true;
        } else {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // URLs without a host, tel: and whatsapp:// links are handed to another app via an intent; everything else loads in this WebView.
        try {
            // Unlike the API 24 overload, an empty host also counts as having no host here.
            if (Uri.parse(url).getHost() == null || (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().length() == 0) || url.startsWith("tel:") || url.startsWith("whatsapp://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            return true;
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;
        }

        view.loadUrl(url);
        return true;
    }
}
