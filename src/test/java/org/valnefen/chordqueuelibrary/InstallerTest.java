/*
 * Installer keeps the project's OpenFiles property as a comma-separated list of paths relative to
 * the project folder. projectFileOpened appends a path in opening order and projectFileClosed
 * removes it. After restored() the list instead follows editors closed in the window system's
 * registry. A library whose list names files gets their editors reopened.
 */
package org.valnefen.chordqueuelibrary;

import java.io.File;
import java.net.URL;
import java.util.Properties;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;

import org.netbeans.api.project.Project;
import org.netbeans.junit.NbTestCase;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * Tracks chord queue editors in OpenFiles and reopens them, as the module does once the platform
 * has restored it.
 */
public class InstallerTest extends NbTestCase
{
    public InstallerTest(String name)
    {
        super(name);
    }

    @Override
    protected void setUp() throws Exception
    {
        clearWorkDir();
    }

    public void testOpenFilesFollowsTheChordQueueEditors() throws Exception
    {
        // notes.txt is of another type, used below to show that closing only removes chord queue
        // editors.
        Project project = ChordQueueLibraryProjectTest.find(ChordQueueLibraryProjectTest.library(getWorkDir(), "lib", null, "a.chordqueue", "b.chordqueue", "notes.txt"));
        FileObject songs = project.getProjectDirectory().getFileObject(ChordQueueLibraryProject.SONGS_FOLDER);
        Properties properties = project.getLookup().lookup(Properties.class);
        Installer installer = new Installer();
        installer.projectFileOpened(project, songs.getFileObject("a.chordqueue"));
        assertEquals("songs/a.chordqueue", properties.getProperty(ChordQueueLibraryProject.OPEN_FILES_KEY));
        installer.projectFileOpened(project, songs.getFileObject("b.chordqueue"));
        assertEquals("songs/a.chordqueue,songs/b.chordqueue", properties.getProperty(ChordQueueLibraryProject.OPEN_FILES_KEY));
        // Closing removes just that entry and keeps the order of the rest.
        installer.projectFileClosed(project, songs.getFileObject("a.chordqueue"));
        assertEquals("songs/b.chordqueue", properties.getProperty(ChordQueueLibraryProject.OPEN_FILES_KEY));

        // Listed by hand, so a closed editor of another type would drop it if it counted.
        properties.put(ChordQueueLibraryProject.OPEN_FILES_KEY, "songs/notes.txt,songs/b.chordqueue");
        // The platform runs restored() only for the class that the module's manifest names.
        Manifest manifest = new Manifest(new URL(Installer.class.getProtectionDomain().getCodeSource().getLocation(), "META-INF/MANIFEST.MF").openStream());
        assertEquals("org/valnefen/chordqueuelibrary/Installer.class", manifest.getMainAttributes().getValue("OpenIDE-Module-Install"));
        // From here on, closing an editor in the TopComponent registry updates OpenFiles.
        installer.restored();
        // Window operations must run on the event thread, so the close is queued there and
        // awaited.
        SwingUtilities.invokeAndWait(editor(songs.getFileObject("notes.txt"))::close);
        SwingUtilities.invokeAndWait(editor(songs.getFileObject("b.chordqueue"))::close);
        // The registry's events are handled in arrival order, so once b is gone notes.txt was seen.
        for (int i = 0; i < 100 && properties.getProperty(ChordQueueLibraryProject.OPEN_FILES_KEY).contains("b."); i++)
        {
            Thread.sleep(50);
        }
        // notes.txt stays because its editor is not a chord queue editor.
        assertEquals("songs/notes.txt", properties.getProperty(ChordQueueLibraryProject.OPEN_FILES_KEY));
    }

    private static TopComponent editor(FileObject file) throws Exception
    {
        // A plain TopComponent with the file's DataObject in its lookup is taken as that file's
        // editor.
        TopComponent tc = new TopComponent(Lookups.singleton(DataObject.find(file)));
        SwingUtilities.invokeAndWait(tc::open);
        return tc;
    }

    public void testListedEditorsReopen() throws Exception
    {
        // missing.chordqueue is listed but never created, and b exists but is not listed.
        File lib = ChordQueueLibraryProjectTest.library(getWorkDir(), "lib", "OpenFiles=songs/a.chordqueue,songs/missing.chordqueue\n", "a.chordqueue", "b.chordqueue");
        Project project = ChordQueueLibraryProjectTest.find(lib);
        // Asking for the lookup is what starts reopening the listed editors.
        project.getLookup();
        // An empty task run to completion lets every open already queued on the event thread
        // finish first.
        SwingUtilities.invokeAndWait(() -> { });
        int editors = 0;
        for (TopComponent tc : TopComponent.getRegistry().getOpened())
        {
            DataObject dobj = tc.getLookup().lookup(DataObject.class);
            // Counts only editors for files two levels below this project's folder, so editors
            // left open by the other test are ignored.
            if (dobj != null && dobj.getPrimaryFile().getParent().getParent() == project.getProjectDirectory())
            {
                assertEquals("a.chordqueue", dobj.getPrimaryFile().getNameExt());
                editors++;
            }
        }
        // Exactly one editor: the missing file is skipped and b was never listed.
        assertEquals(1, editors);
    }
}
