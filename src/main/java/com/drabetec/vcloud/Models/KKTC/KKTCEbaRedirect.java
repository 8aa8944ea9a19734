package com.drabetec.vcloud.Models.KKTC;

public class KKTCEbaRedirect {
    public String redirectionURL;
    public SessionCookie sessionCookie;

    public static class SessionCookie {
        public String value;
        public String domain;

        /**
         * A cookie domain such as ".example.org" becomes "https://example.org", the URL form that
         * CookieManager.setCookie takes.
         */
        public void prepareCookieUrl() {
            if (domain == null || domain.startsWith("http://") || domain.startsWith("https://")) {
                return;
            }
            domain = "https://" + (domain.startsWith(".") ? domain.substring(1) : domain);
        }
    }
}
