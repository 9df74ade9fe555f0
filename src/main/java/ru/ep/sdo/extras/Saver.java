/*
 * Persists the state of every session that the SessionFactory singleton returns. One method writes
 * each session's change summary as XML to its own file and returns the file base names; the other
 * commits each session.
 */
package ru.ep.sdo.extras;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.utils.FileManager;

public class Saver {

    //----------------------------------------------------------- Static Methods
    public static String[] saveSessionChangedObjects(String path) throws FileNotFoundException, IOException, TransformerFactoryConfigurationError, TransformerException {
        ArrayList<String> result = new ArrayList<String>();
        Session[] sessions = SessionFactory.getInstance().getSessions();
        for (int i = 0; i < sessions.length; i++) {
            Session session = sessions[i];
            String xml = session.getChangeSummary().getXML();
            // The unique name is appended to path as is, with no separator added. Cutting at the
            // last ".xml" leaves a base name, so a unique name without ".xml" would make substring
            // throw.
            String fileName = path + FileManager.getUniqueFileName(null, null, "xml");
            fileName = fileName.substring(0, fileName.lastIndexOf(".xml"));
            FileManager.text2File(xml, fileName + "_data.xml");
            // The returned entry is the base name, without the "_data.xml" suffix that is written
            // to disk.
            result.add(fileName);
        }
        return result.toArray(new String[result.size()]);
    }

    public static void saveAllSessions() {
        Session[] sessions = SessionFactory.getInstance().getSessions();
        for (int i = 0; i < sessions.length; i++) {
            Session session = sessions[i];
            session.commit();
        }

    }
}
