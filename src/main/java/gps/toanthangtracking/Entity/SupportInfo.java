package gps.toanthangtracking.Entity;

/**
 * One support branch of the company: its contact texts. Every field starts empty, since the
 * support list hides a line by testing its length.
 */
public class SupportInfo {
    private String CompanyName = "";
    private String TenChiNhanh = "";//Ten chi nhanh
    private String Address = "";
    private String Email = "";
    private String Hotline = "";
    private String TechSupport = "";

    public SupportInfo() {
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public String getTenChiNhanh() {
        return TenChiNhanh;
    }

    public void setTenChiNhanh(String tenChiNhanh) {
        TenChiNhanh = tenChiNhanh;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getHotline() {
        return Hotline;
    }

    public void setHotline(String hotline) {
        Hotline = hotline;
    }

    public String getTechSupport() {
        return TechSupport;
    }

    public void setTechSupport(String techSupport) {
        TechSupport = techSupport;
    }
}
