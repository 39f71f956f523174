/*
 * Holds the values RequestLISManager.requestLIS sends to ApiClient.requestLISSession. These are
 * the caller's mobile number as the user id, the GSM cell id, an index into the manager's fixed
 * network-code table, and the latitude and longitude of the location being reported. All the
 * numeric fields default to zero until set.
 */
package calrorel.spt.fm995.form;

public class RequestLISForm extends BaseForm {

    private String lisUserId;
    /**
     * Set to 1 by requestLIS when the device reports no GSM cell location.
     */
    private int lisCellId;
    /**
     * This is a position in RequestLISManager's MNC table, not the network code itself, and it is
     * 0 when the code is not in the table.
     */
    private int lisNetworkCodeIndex;
    private double lisLatitude;
    private double lisLongitude;

    public String getLisUserId() {
        return lisUserId;
    }

    public void setLisUserId(String userId) {
        this.lisUserId = userId;
    }

    public int getLisCellId() {
        return lisCellId;
    }

    public void setLisCellId(int cellId) {
        this.lisCellId = cellId;
    }

    public int getLisNetworkCodeIndex() {
        return lisNetworkCodeIndex;
    }

    public void setLisNetworkCodeIndex(int networkCodeIndex) {
        this.lisNetworkCodeIndex = networkCodeIndex;
    }

    public double getLisLatitude() {
        return lisLatitude;
    }

    public void setLisLatitude(double lisLatitude) {
        this.lisLatitude = lisLatitude;
    }

    public double getLisLongitude() {
        return lisLongitude;
    }

    public void setLisLongitude(double lisLongitude) {
        this.lisLongitude = lisLongitude;
    }

}
