/*
 * Text, button label and video file name for one splash page.
 */
package com.prilaren.indie.bean;

public class SplashPage {
    public String videoName;
    public String text;
    public String buttonText;

    public SplashPage(String videoName, String text, String buttonText) {
        this.videoName = videoName;
        this.text = text;
        this.buttonText = buttonText;
    }

    /**
     * Relative asset path, so "intro.mp4" becomes "splash/intro.mp4".
     */
    public String getAssetsPath() {
        return "splash/" + videoName;
    }
}
