/*
 * Immutable SMB connection settings that can build the share URL and be rebuilt from a JSON
 * object.
 */
package app.nas;

import org.json.JSONObject;

public final class NasProfile
{
    public final String name;
    public final String host;
    public final String share;
    public final String version;
    public final boolean anonymous;
    public final String domain;
    public final String user;
    public final String password;

    public NasProfile (String name, String host, String share, String version, boolean anonymous, String domain, String user, String password)
    {
        this.name = name;
        this.host = host;
        this.share = share;
        this.version = version;
        this.anonymous = anonymous;
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    public String buildSmbUrl ()
    {
        String h = this.host.replace("smb://","").replaceAll("/+$","");
        String s = this.share.replaceAll("^/+|/+$","");

        return "smb://" + h + "/" + s + "/";
    }

    public static NasProfile fromJson (JSONObject o)
    {
        // Missing keys read as empty strings and false, except version, which defaults to "AUTO".
        return new NasProfile(o.optString("name"),o.optString("host"),o.optString("share"),o.optString("version","AUTO"),o.optBoolean("anonymous"),o.optString("domain"),o.optString("user"),o.optString("password"));
    }
}
