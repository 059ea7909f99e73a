package com.bradetec.security.pass.client;

/**
 * Client login SPI. Set the user name and password before calling login(); getCredential() returns
 * null until a login succeeds. LOGIN_SPI_INSTANCE_NAME is the default name the SPI is installed
 * under.
 */
public interface ILogin
{   
    /** The default name of the installed SPI. */
    public static final String LOGIN_SPI_INSTANCE_NAME = "com.bradetec.security.pass.client.ILogin";
    
    /**
     * Sets the user which the login client will authenticate
     * 
     * @param name the user name to authenticate
     */
    void setUserName(String name);
    
    /**
     * Sets the password that the login client will use to authenticate the user
     * 
     * @param pwd the password to use to authenticate the user
     */
    void setPassword(String pwd);
    
    /**
     * Login to the system
     *
     * @return <code>true</code> if authentication was successful.
     * <code>false</code> if authentication was failing.
     */
    boolean login();
        
    /**
     * Logout of the system 
     */
    void logout();
    
    /**
     * Get the credential for the principal logged in or <code>null</code> if not logged in.
     * 
     * @return a credential for the principal logged in or <code>null</code> if not logged in.
     */
    IPasswordUser getCredential();
    
    /**
     * Returns the installed login spi.
     *
     * @return the installed login spi.
     */
    ILogin getLoginSPI();
}
