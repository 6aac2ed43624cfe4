package com.quarinix.oac.installer.utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects the device entries of res/raw/gi_settings.xml: each device element's attributes as a
 * map, in document order.
 */
public final class DeviceSettingsHandler extends DefaultHandler {
    public ArrayList deviceList;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("device".equals(qName) || "device".equals(localName)) {
            HashMap<String, String> device = new HashMap<>();
            for (int i = 0; i < attributes.getLength(); i++) {
                device.put(attributes.getQName(i), attributes.getValue(i));
            }
            deviceList.add(device);
        }
    }
}
