/*
 * Records pending edits to a contact's phone numbers, each naming the edited field, the new value
 * and a person id, and saves or reloads the whole list as one XML file in the application
 * directory. SaveToXML and ReadFromXML configure XStream the same way, with matching aliases, no
 * references and a name-based converter for EditedField, so a change to one side must be mirrored
 * on the other.
 */
package com.jalveno.concerto.objects;

import android.content.Context;

import com.jalveno.commun.FileHelper;
import com.jalveno.concerto.mobilite.Session;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.enums.EnumSingleValueConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * EditionContactData contient les informations de modification de contact.
 */
public class EditionContactData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Writes an EditedField by its constant name and reads it back with valueOf, whatever enum
     * type was passed to the constructor; an unknown name throws, which ReadFromXML swallows.
     */
    public static class MyEnumConverter extends EnumSingleValueConverter
    {
        public MyEnumConverter(Class<? extends Enum> type) {
            super(type);
        }

        @Override
        public String toString(Object obj) {
            EditedField val = EditedField.class.cast(obj);
            return val.name();
        }
        
        @Override
        public Object fromString(String str) {
            return EditedField.valueOf(str);
        }
    }
    
    public TTabletContact Contact;
    
    public EditedField Champ;
    public enum EditedField
    {
        /**
         * The ids are reachable only through getValue; the XML stores the names, so renaming a
         * constant makes ReadFromXML return an empty list for older files.
         */
        NumTel1Dom(0),
        NumTel2Dom(1),

        NumMobDom(2),
        NumTel1Pro(3),
        NumTel2Pro(4),
        NumMobPro(5);

        private final int id;
        EditedField(int id) { this.id = id; }
        public int getValue() { return id; }
    }
    
    /** Nouvelle valeur */
    public String newValue;
    
    public int idPer;

    /**
     * Sauver dans le repertoire de l'application.
     */
    public static void SaveToXML(Context context, Vector<EditionContactData> editions)
    {
        XStream xStream = new XStream(new DomDriver());
        // NO_REFERENCES writes repeated objects in full rather than as references, so objects
        // shared in memory come back as separate copies.
        xStream.setMode(XStream.NO_REFERENCES);
        // Contact is left out of the file, so reloaded entries have a null Contact and keep only
        // idPer.
        xStream.omitField(EditionContactData.class, "Contact");
        xStream.omitField(EditionContactData.class, "serialVersionUID");

        xStream.registerConverter(new MyEnumConverter(EditedField.class));

        xStream.alias("EditionContactDatas", Vector.class);
        xStream.alias("EditionContactData", EditionContactData.class);
        String vector = xStream.toXML(editions);

        FileHelper.WriteFile(context, vector, Session.AppDirectory, "EditionContactData.xml");
    }

    /**
     * Restreindre les types pouvant etre instancies a la lecture.
     */
    private static void limiterTypes(XStream xStream)
    {
        // Same whitelist as Config minus UUID: other types outside com.jalveno make fromXML throw.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.addPermission(ArrayTypePermission.ARRAYS);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypeHierarchy(Map.class);
        xStream.allowTypes(new Class[] { String.class, Date.class });
        xStream.allowTypesByWildcard(new String[] { "com.jalveno.**" });
    }

    /**
     * Lire EditionContactData.xml dans le repertoire de l'application.
     */
    public static Vector<EditionContactData> ReadFromXML(Context context)
    {
        Vector<EditionContactData> result = new Vector<EditionContactData>();

        XStream xStream = new XStream(new DomDriver());
        limiterTypes(xStream);
        xStream.setMode(XStream.NO_REFERENCES);
        xStream.omitField(EditionContactData.class, "serialVersionUID");

        xStream.registerConverter(new MyEnumConverter(EditedField.class));

        xStream.alias("EditionContactDatas", Vector.class);
        xStream.alias("EditionContactData", EditionContactData.class);

        // A missing file, a refused type or bad XML leaves the empty vector created above, with
        // nothing logged.
        try
        {
            String vector = FileHelper.ReadFile(context, Session.AppDirectory, "EditionContactData.xml");
            result = (Vector<EditionContactData>)xStream.fromXML(vector);
        }
        catch (Exception ex) {
        }

        return result;
    }
}
