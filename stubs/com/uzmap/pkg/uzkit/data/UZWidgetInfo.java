package com.uzmap.pkg.uzkit.data;

/**
 * Stand-in for the engine's widget information: the widget's folder (widget://) and the app's
 * files folder (fs://).
 */
public class UZWidgetInfo {

    public final String widgetPath;
    public final String fsPath;

    public UZWidgetInfo(String widgetPath, String fsPath) {
        this.widgetPath = widgetPath;
        this.fsPath = fsPath;
    }
}
