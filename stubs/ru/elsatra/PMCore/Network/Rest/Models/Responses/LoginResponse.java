// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): reply to a login.
package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/**
 * Result of a login; access_token is empty when the login was refused.
 */
public class LoginResponse {
    public String access_token = "";
}
