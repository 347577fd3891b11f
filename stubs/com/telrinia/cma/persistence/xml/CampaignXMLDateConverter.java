// Stand-in for the campaign management application (the host program that calls CSL's optimizer): called members only.
package com.telrinia.cma.persistence.xml;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * XStream converter that writes a java.util.Date as yyyy-MM-dd.
 */
public class CampaignXMLDateConverter extends AbstractSingleValueConverter {
    private static final String PATTERN = "yyyy-MM-dd";

    public boolean canConvert(Class type) {
        return Date.class.equals(type);
    }

    public Object fromString(String str) {
        try {
            return new SimpleDateFormat(PATTERN).parse(str);
        } catch (ParseException e) {
            throw new ConversionException("not a " + PATTERN + " date: " + str, e);
        }
    }

    public String toString(Object obj) {
        return new SimpleDateFormat(PATTERN).format((Date) obj);
    }
}
