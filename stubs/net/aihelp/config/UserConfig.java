// Stand-in for AIHelp customer support (package net.aihelp), not the real library:
// the user that AIHelpSupport.updateUserInfo keeps.
package net.aihelp.config;

public class UserConfig {
    public final String userId;
    public final String userName;
    public final String serverId;
    public final String userTags;

    private UserConfig(Builder builder) {
        userId = builder.m_kUserId;
        userName = builder.m_kUserName;
        serverId = builder.m_kServerId;
        userTags = builder.m_kUserTags;
    }

    public static class Builder {
        private String m_kUserId = "";
        private String m_kUserName = "";
        private String m_kServerId = "";
        private String m_kUserTags = "";

        public Builder setUserId(String userId) { m_kUserId = userId; return this; }

        public Builder setUserName(String userName) { m_kUserName = userName; return this; }

        public Builder setServerId(String serverId) { m_kServerId = serverId; return this; }

        public Builder setUserTags(String userTags) { m_kUserTags = userTags; return this; }

        public UserConfig build() { return new UserConfig(this); }
    }
}
