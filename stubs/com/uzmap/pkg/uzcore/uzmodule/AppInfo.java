package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the engine's app information: the widget, and the feature params of its
 * config.xml: &lt;feature name="module"&gt;&lt;param name="key" value="..."/&gt;&lt;/feature&gt;.
 */
public class AppInfo {

    private final UZWidgetInfo mWidgetInfo;

    public AppInfo(UZWidgetInfo widgetInfo) {
        mWidgetInfo = widgetInfo;
    }

    public UZWidgetInfo getWidgetInfo() {
        return mWidgetInfo;
    }

    /** The param's value, or null when config.xml, the feature or the param is missing. */
    public String getFeatureValue(String module, String key) {
        try {
            File config = new File(mWidgetInfo.widgetPath, "config.xml");
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(config).getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element feature = (Element) features.item(i);
                if (!module.equals(feature.getAttribute("name"))) {
                    continue;
                }
                NodeList params = feature.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element param = (Element) params.item(j);
                    if (key.equals(param.getAttribute("name"))) {
                        return param.getAttribute("value");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
