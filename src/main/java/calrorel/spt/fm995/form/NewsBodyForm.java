/*
 * Carries the id of a news item and its location as a LocationImpl. Both fields start as null
 * until their setters are called.
 */
package calrorel.spt.fm995.form;

import calrorel.spt.fm995.model.LocationImpl;

public class NewsBodyForm extends BaseForm {

    private String newsId;
    private LocationImpl newsLocation;


    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }


    public LocationImpl getNewsLocation() {
        return newsLocation;
    }

    public void setNewsLocation(LocationImpl newsLocation) {
        this.newsLocation = newsLocation;
    }

}
