import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives the mail server the username and password set on it.
 */
public class NetStorageAuthenticator extends Authenticator {
    String username=null;
    String password=null;

    public void setUsername (String username) {
        this.username=username;
    }

    public void setPassword (String password) {
        this.password=password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username,password);
    }
}
