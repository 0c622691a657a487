package gps.toanthangtracking.Entity;

/**
 * One video file recorded on a vehicle camera. The playback list reads and toggles the public
 * fields directly; checked marks the files chosen for playback.
 */
public class FileList {
    public String Filename;
    public String Filename_display;
    public String Time;
    public int CamID;
    public boolean checked;

    public FileList(String Filename, String Filename_display, String Time, int CamID, boolean checked) {
        this.Filename = Filename;
        this.Filename_display = Filename_display;
        this.Time = Time;
        this.CamID = CamID;
        this.checked = checked;
    }
}
