/*
 * Serializable holder for a username and a password. Both start as empty strings and are read and
 * set only through plain accessors.
 */
package gps.toanthangtracking;

import java.io.Serializable;

public class UserItem implements Serializable{

	private static final long serialVersionUID = -6500665823330706018L;
	private String Username = "";
	private String Password = "";

	public String getUsername() {
		return Username;
	}
	public void setUsername(String _Username) {
		this.Username = _Username;
	}
	
	public String getPassword() {
		return Password;
	}
	public void setPassword(String _Password) {
		this.Password = _Password;
	}

}
