// Stand-in for the map SDK's SKAdvisorSettings: keeps in memory the advisor paths, language and voice.
package com.skobbler.ngx.navigation;

public class SKAdvisorSettings {

    public enum SKAdvisorLanguage {
        LANGUAGE_EN
    }

    private String advisorConfigPath;
    private String resourcePath;
    private SKAdvisorLanguage language;
    private String advisorVoice;

    public void setAdvisorConfigPath(String advisorConfigPath) {
        this.advisorConfigPath = advisorConfigPath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setLanguage(SKAdvisorLanguage language) {
        this.language = language;
    }

    public void setAdvisorVoice(String advisorVoice) {
        this.advisorVoice = advisorVoice;
    }
}
