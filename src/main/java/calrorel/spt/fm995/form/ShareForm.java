/*
 * Collects what a share post carries: image paths, a message, a video path, a location and an
 * author id. The message and video path start as empty strings, so reading them before a setter
 * runs gives "" rather than null. The image list, location and author start as null.
 */
package calrorel.spt.fm995.form;

import java.util.List;

import calrorel.spt.fm995.model.LocationImpl;

public class ShareForm extends BaseForm {

    /**
     * Starts as null, not as an empty list, so callers must check it before iterating.
     */
    private List<String> shareImagePaths;
    private String shareMessage = "";
    private String shareVideoPath = "";
    private LocationImpl shareLocation;
    private String shareAuthor;


    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    public LocationImpl getShareLocation() {
        return shareLocation;
    }

    public void setShareLocation(LocationImpl shareLocation) {
        this.shareLocation = shareLocation;
    }

    public String getShareAuthor() {
        return shareAuthor;
    }

    /**
     * The author is stored as a user id string.
     */
    public void setShareAuthor(String userId) {
        this.shareAuthor = userId;
    }

    public List<String> getShareImagePaths() {
        return shareImagePaths;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up through
     * getShareImagePaths.
     */
    public void setShareImagePaths(List<String> pathList) {
        this.shareImagePaths = pathList;
    }

    public String getShareVideoPath() {
        return shareVideoPath;
    }

    public void setShareVideoPath(String shareVideoPath) {
        this.shareVideoPath = shareVideoPath;
    }

}
