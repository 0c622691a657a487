/*
 * Holds one geofence record: its id, owning user id, name, type, a centre point with radius for
 * the circle form, a text list of points for the polygon form, in and out alert values, a creation
 * date kept as text, and an active value. It has only plain getters and setters with no checks, so
 * any value a caller sets is kept as given. Every field starts at zero or an empty string, except
 * Active, which starts at 1.
 */
package gps.toanthangtracking.Entity;

public class Fence_Entity {
    private int FenceID = 0;
    private int UserID = 0;
    private String Name = "";//Ten hang rao
    private int Type = 0;
    private double Lat = 0;
    private double Lng = 0;
    /**
     * R goes with Lat and Lng as the circle's centre and radius; no unit is fixed by this class.
     */
    private double R = 0;//circle
    /**
     * The polygon points are kept as one unparsed string; this class does not split or check it.
     */
    private String List_LatLng = "";//Polygon
    private int Alert_In = 0;
    private int Alert_Out = 0;
    private String CreateDate = "";
    /**
     * Starting at 1 means a newly built fence counts as active until set otherwise.
     */
    private int Active = 1;

    public Fence_Entity() {
    }

    public int getFenceID() {
        return FenceID;
    }

    public void setFenceID(int fenceID) {
        FenceID = fenceID;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double lng) {
        Lng = lng;
    }

    public double getR() {
        return R;
    }

    public void setR(double r) {
        R = r;
    }

    public String getList_LatLng() {
        return List_LatLng;
    }

    public void setList_LatLng(String list_LatLng) {
        List_LatLng = list_LatLng;
    }

    public int getAlert_In() {
        return Alert_In;
    }

    public void setAlert_In(int alert_In) {
        Alert_In = alert_In;
    }

    public int getAlert_Out() {
        return Alert_Out;
    }

    public void setAlert_Out(int alert_Out) {
        Alert_Out = alert_Out;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public int getActive() {
        return Active;
    }

    public void setActive(int active) {
        Active = active;
    }
}
