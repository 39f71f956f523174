/*
 * Holds a traffic camera's version string and revoke key string. Both start as null and are set
 * only through the setters.
 */
package calrorel.spt.fm995.form;

public class TrafficCameraForm extends BaseForm {

    private String cameraVersion;
    private String cameraRevokeKey;


    public String getCameraVersion() {
        return cameraVersion;
    }

    public void setCameraVersion(String cameraVersion) {
        this.cameraVersion = cameraVersion;
    }

    public String getCameraRevokeKey() {
        return cameraRevokeKey;
    }

    public void setCameraRevokeKey(String cameraRevokeKey) {
        this.cameraRevokeKey = cameraRevokeKey;
    }
}
