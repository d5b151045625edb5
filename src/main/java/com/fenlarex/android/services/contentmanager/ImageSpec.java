package com.fenlarex.android.services.contentmanager;

import java.text.SimpleDateFormat;

/**
 * Represents the settings for a page image.
 */
public class ImageSpec extends ContentKeyBase {
    public static final int SIZE_THUMB = 1;
    public static final int SIZE_MID = 2;
    public static final int SIZE_FULL = 3;
    private final PageSpec m_ps;
    private final int m_nSizeIndex;
    private final int m_nStrip;
    private final int m_nNumStrips;
    private final String m_svSearchTerm;

    /**
     * Constructs.
     *
     * @param ps            The {@link PageSpec} for the page this image represents.
     * @param nSizeIndex    Index for the size of the image required.
     * @param nStrip        Strip required if the image is cut up.
     * @param nNumStrips    Number of strips the image is split up into.
     * @param svSearchTerms The search term the user has entered for this image. (usually "".)
     */
    public ImageSpec(PageSpec ps, int nSizeIndex, int nStrip, int nNumStrips, String svSearchTerms) {
        m_ps = ps;
        m_nSizeIndex = nSizeIndex;
        m_nStrip = nStrip;
        m_nNumStrips = nNumStrips;
        m_svSearchTerm = svSearchTerms;
    }

    /**
     * Alternative constructor for when str and numstrip arguments are unnecessary.
     *
     * @param ps         The {@link PageSpec} for the page this image represents.
     * @param nSizeIndex Index for the size of the image required.
     */
    public ImageSpec(PageSpec ps, int nSizeIndex) {
        m_ps = ps;
        m_nSizeIndex = nSizeIndex;
        m_nStrip = 0;
        m_nNumStrips = 1;
        m_svSearchTerm = "";
    }

    /**
     * Retrieve page specification.
     *
     * @return The encoded page format.
     */
    public PageSpec getPageSpec() {
        return m_ps;
    }

    /**
     * Retrieve requested image size passed at creation.
     *
     * @return The image size index.
     */
    public int getSizeIndex() {
        return m_nSizeIndex;
    }

    /**
     * Retrieve requested strip passed at creation.
     *
     * @return The strip number.
     */
    public int getStrip() {
        return m_nStrip;
    }

    /**
     * Retrieve number of strips passed at creation.
     *
     * @return The strip split number.
     */
    public int getNumStrips() {
        return m_nNumStrips;
    }

    /**
     * Retrieve the user's passed search term.
     *
     * @return The user's search term.
     */
    public String getSearchTerm() {
        return m_svSearchTerm;
    }

    @Override
    public Issue getIssue() {
        return getPageSpec().getIssue();
    }

    @Override
    public String getLocalStorageFilename() {
        return "image_" + getIssue().getSiteId() + "_" + getPageSpec().getPage() + "_" + getSizeIndex() + "_" + getNumStrips() + "_" + getStrip();
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager icm) {
        String escapedSearchTerm = icm.encodeParameter(getSearchTerm(), true);
        int sizeIndex = getSizeIndex();
        if(sizeIndex == ImageSpec.SIZE_THUMB) sizeIndex = ImageSpec.SIZE_MID;
        String policy = PolicyManager.getInstance().getPolicy(getIssue(), sizeIndex); 
        if(policy == null) {
            return icm.urlForAction("getImage." + getIssue().getSiteId() + "." + sizeIndex + "." + getPageSpec().getPage() + "." + getNumStrips() + "." + getStrip() + "." + "0" + "." + escapedSearchTerm, credentials);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Issue issue = getIssue();
            Title title = issue.getTitle();
            return "http://images.example/" + title.getPublisherSiteId() + "/" + title.getSiteId() + "/" + issue.getSiteId() + "/" + sdf.format(issue.getPublicationDate()) + "/images/" + sizeIndex +
                    "/page-" + String.format("%06d", getPageSpec().getPage()) + ".jpg"+policy;
       }
    }

    @Override
    public boolean shouldBeRetainedInCache(IContentKeyFilter cmlcf) {
        return (getPageSpec().equals(cmlcf.getExcludedPage()) || getPageSpec().isAdjacentTo(cmlcf.getExcludedPage()) || (getSizeIndex() <= cmlcf.getMaximumImageSizeIndex()));
    }

    @Override
    public Cacheability getCacheability() {
        return (getSearchTerm().length() > 0) ? Cacheability.CACHE_MEMORY_ONLY : Cacheability.CACHE_ANYWHERE;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o instanceof ImageSpec) {
            ImageSpec is = (ImageSpec) o;
            boolean bEquality = is.getPageSpec().equals(getPageSpec()) && (is.getSizeIndex() == getSizeIndex()) && (is.getStrip() == getStrip());
            bEquality = bEquality && (is.getNumStrips() == getNumStrips()) && (is.getSearchTerm().equals(getSearchTerm()));

            return bEquality;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int nHash = 13 + getPageSpec().hashCode();
        nHash *= 13;
        nHash += getSizeIndex();
        nHash *= 13;
        nHash += getStrip();
        nHash *= 13;
        nHash += getNumStrips();
        nHash *= 13;
        nHash += getSearchTerm().hashCode();

        return nHash;
    }

    @Override
    public String toString() {
        return "ImageSpec " + getPageSpec() + " size " + getSizeIndex() + " strip " + getStrip() + " of " + getNumStrips() + " searchterm:" + getSearchTerm();
    }

    @Override
    public Object interpretData(byte[] data) {
        return data;
    }
}
