// Stand-in for AdZone's ad request listener.
package com.fractionalmedia.sdk;

public interface AdRequestListener {
    void OnLoaded(AdRequest adRequest);

    void OnFailed(AdRequest adRequest, AdZoneError adZoneError);

    void OnExpanded(AdRequest adRequest);

    void OnCollapsed(AdRequest adRequest);

    void OnClicked(AdRequest adRequest);
}
