package gps.toanthangtracking.Entity;

/**
 * One day of the summary report: the journey figures plus the event counts. The server sends
 * every figure as display text.
 */
public class ReportTotal_Entity extends ThongKeHanhTrinh {
    private String Quatocdo = "";//Qua toc do
    private String Dungdo = "";//Dung do
    private String Battatmay = "";//Bat tat may
    private String Battatdieuhoa = "";//Bat tat dieu hoa
    private String Dongmocua = "";//Dong mo cua

    public ReportTotal_Entity() {
    }

    public String getQuatocdo() {
        return Quatocdo;
    }

    public void setQuatocdo(String quatocdo) {
        Quatocdo = quatocdo;
    }

    public String getDungdo() {
        return Dungdo;
    }

    public void setDungdo(String dungdo) {
        Dungdo = dungdo;
    }

    public String getBattatmay() {
        return Battatmay;
    }

    public void setBattatmay(String battatmay) {
        Battatmay = battatmay;
    }

    public String getBattatdieuhoa() {
        return Battatdieuhoa;
    }

    public void setBattatdieuhoa(String battatdieuhoa) {
        Battatdieuhoa = battatdieuhoa;
    }

    public String getDongmocua() {
        return Dongmocua;
    }

    public void setDongmocua(String dongmocua) {
        Dongmocua = dongmocua;
    }
}
