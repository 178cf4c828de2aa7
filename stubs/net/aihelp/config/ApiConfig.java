// Stand-in for AIHelp customer support (package net.aihelp), not the real library:
// which support entrance AIHelpSupport.show opens.
package net.aihelp.config;

public class ApiConfig {
    public final String entranceId;

    private ApiConfig(String entranceId) {
        this.entranceId = entranceId;
    }

    public static class Builder {
        private String m_kEntranceId = "";

        public Builder setEntranceId(String entranceId) { m_kEntranceId = entranceId; return this; }

        public ApiConfig build() { return new ApiConfig(m_kEntranceId); }
    }
}
