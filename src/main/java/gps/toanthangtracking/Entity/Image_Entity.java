package gps.toanthangtracking.Entity;

/**
 * One picture taken by a vehicle camera: when, where, by which camera, and the URL of the picture.
 */
public class Image_Entity {
    private String Time = "";
    private String Url = "";
    private int Camid = 0;
    private double Lat = 0;
    private double Lng = 0;

    public Image_Entity() {
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public int getCamid() {
        return Camid;
    }

    public void setCamid(int camid) {
        Camid = camid;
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
}
