/*
 * Runnable holding a site and a string value: kind 0 loads the value as a page through
 * NativeViews.loadSitePage, and any other kind appends it to the site's said collection.
 */
package dev.gallanor;

public final class SitePageTask implements Runnable {

    public final NativeViews.Site site;
    public final String value;

    public SitePageTask(NativeViews.Site site, String value, int kind) {
        this.kind = kind;
        this.site = site;
        this.value = value;
    }

    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> NativeViews.loadSitePage(site, value);
            default -> site.said.add(value);
        }
    }
}
