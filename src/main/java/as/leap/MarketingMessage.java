/*
 * Holds one in-app message: display location, URL, local HTML path, size in dp, campaign id and
 * the Campaign it came from. MarketingDialogFragment reads the location, size and HTML path to lay
 * out and load its dialog.
 */
package as.leap;

import as.leap.internal.marketing.Campaign;

import java.util.Locale;

public class MarketingMessage {
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        // Lowercasing with the English locale lets the dialog's "center", "full", "top" and
        // "bottom" checks match any case; a null location throws NullPointerException.
        this.location = location.toLowerCase(Locale.ENGLISH);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public String getCampaignId()
    {
        return campaignId;
    }

    public void setCampaignId(String campaignId)
    {
        this.campaignId = campaignId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFromCampaign(Campaign fromCampaign) {
        this.fromCampaign = fromCampaign;
    }

    public Campaign getFromCampaign() {
        return fromCampaign;
    }

    @Override
    public String toString()
    {
        // Uses the campaign title and creative object id when both are present, otherwise the
        // Object default.
        if (fromCampaign != null && fromCampaign.getTargetCreative() != null) {
            return fromCampaign.getTitle() + " ~ " + fromCampaign.getTargetCreative().getObjectId() ;
        }

        return super.toString() ;
    }

    // 内置的属性
    private String location, url;
    private int width, height;
    private String htmlPath, campaignId;
    private Campaign fromCampaign ;
}
