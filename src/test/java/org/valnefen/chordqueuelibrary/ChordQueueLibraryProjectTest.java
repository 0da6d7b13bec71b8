/*
 * Each test builds a throwaway library folder with library() and resolves it with find(), which
 * goes through ProjectManager, so the project is looked up by folder in the same way the IDE looks
 * it up. The folder layout is a metadata folder, an optional properties file inside it, and an
 * optional songs folder; the tests check how each piece changes what the project offers. Both
 * helpers are static and package-visible because InstallerTest builds its libraries with them too.
 */
package org.valnefen.chordqueuelibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.junit.NbTestCase;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.CopyOperationImplementation;
import org.netbeans.spi.project.DataFilesProviderImplementation;
import org.netbeans.spi.project.DeleteOperationImplementation;
import org.netbeans.spi.project.MoveOrRenameOperationImplementation;
import org.netbeans.spi.project.support.ProjectOperations;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;

/**
 * Reaches the library project the way the platform does, through ProjectManager and the
 * project's lookup: recognition, saving, the Projects window view, Sources and the operations.
 */
public class ChordQueueLibraryProjectTest extends NbTestCase
{
    public ChordQueueLibraryProjectTest(String name)
    {
        super(name);
    }

    @Override
    protected void setUp() throws Exception
    {
        // Starts from an empty work directory, so folders such as "lib" left by an earlier run
        // cannot change what find() returns.
        clearWorkDir();
    }

    /**
     * Makes a library folder under dir with the given project.properties text (none when null)
     * and the given files in songs/.
     */
    static File library(File dir, String name, String properties, String... songs) throws IOException
    {
        File lib = new File(dir, name);
        // The metadata folder is made even when properties is null, and creating it also creates
        // the library folder; an empty metadata folder is what
        // testOnlyAMetadataFolderMakesALibrary expects to be enough.
        new File(lib, ChordQueueLibraryProject.PROJECT_FILE).mkdirs();
        if (properties != null)
        {
            Files.writeString(new File(lib, ChordQueueLibraryProject.PROJECT_FILE + "/" + ChordQueueLibraryProject.PROJECT_PROPFILE).toPath(), properties);
        }
        for (String song : songs)
        {
            File f = new File(lib, ChordQueueLibraryProject.SONGS_FOLDER + "/" + song);
            // The songs folder only comes into being here, so a call with no songs leaves the
            // library without one, which the no-songs tests rely on.
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "C G Am F\n");
        }
        return lib;
    }

    static Project find(File dir) throws IOException
    {
        // findProject returns null when no project type claims the folder, which is what the
        // negative cases assert.
        return ProjectManager.getDefault().findProject(FileUtil.toFileObject(dir));
    }

    public void testOnlyAMetadataFolderMakesALibrary() throws Exception
    {
        assertTrue(find(library(getWorkDir(), "lib", null)) instanceof ChordQueueLibraryProject);
        File plain = new File(getWorkDir(), "plain");
        plain.mkdirs();
        // A plain file carrying the metadata folder's name does not count; only a folder does.
        Files.writeString(new File(plain, ChordQueueLibraryProject.PROJECT_FILE).toPath(), "");
        assertNull(find(plain));
        File none = new File(getWorkDir(), "none");
        // A songs folder alone, without metadata, is not a library either.
        new File(none, ChordQueueLibraryProject.SONGS_FOLDER).mkdirs();
        assertNull(find(none));
    }

    public void testPropertiesAreLoadedAndSavedWithTheSongsFolder() throws Exception
    {
        Project loaded = find(library(getWorkDir(), "loaded", "Key=old\n"));
        assertEquals("old", loaded.getLookup().lookup(Properties.class).getProperty("Key"));
        File lib = library(getWorkDir(), "lib", null);
        Project project = find(lib);
        Properties properties = project.getLookup().lookup(Properties.class);
        // The Properties object from the lookup is live: putting into it marks the project
        // modified without any other call.
        properties.put("Key", "new");
        assertTrue(ProjectManager.getDefault().isModified(project));
        ProjectManager.getDefault().saveProject(project);
        // Putting the value it already holds after the save is a no-op for the modified flag.
        properties.put("Key", "new");
        assertFalse("an unchanged value does not mark the project", ProjectManager.getDefault().isModified(project));
        Properties saved = new Properties();
        // The literal path checks the names the constants resolve to on disk, not just that the
        // constants agree with each other.
        try (FileInputStream in = new FileInputStream(new File(lib, "chordqueuelibrary/project.properties")))
        {
            saved.load(in);
        }
        assertEquals("new", saved.getProperty("Key"));
        // The library was made without songs, so the save itself must have created the songs
        // folder.
        assertTrue(new File(lib, ChordQueueLibraryProject.SONGS_FOLDER).isDirectory());
    }

    public void testSavingFailsWhenTheMetadataFolderIsGone() throws Exception
    {
        File lib = library(getWorkDir(), "lib", null);
        Project project = find(lib);
        // Changing a value first marks the project modified, so saveProject has a write to
        // attempt.
        project.getLookup().lookup(Properties.class).put("Key", "value");
        FileObject metadata = project.getProjectDirectory().getFileObject(ChordQueueLibraryProject.PROJECT_FILE);
        // Deleted through the FileObject API so the project's own view of its directory loses the
        // folder.
        metadata.delete();
        try
        {
            ProjectManager.getDefault().saveProject(project);
            fail("saved without " + metadata.getPath());
        }
        catch (IOException expected)
        {
        }
    }

    public void testInformationAndLogicalView() throws Exception
    {
        Project project = find(library(getWorkDir(), "lib", null, "a.chordqueue"));
        ProjectInformation info = ProjectUtils.getInformation(project);
        assertEquals("lib", info.getDisplayName());
        assertNotNull(info.getIcon());
        Node node = project.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
        assertEquals("lib", node.getDisplayName());
        assertNotNull(node.getIcon(java.beans.BeanInfo.ICON_COLOR_16x16));
        Action[] actions = node.getActions(false);
        // Five actions, and no null entries, which would otherwise be drawn as menu separators.
        assertEquals(5, actions.length);
        assertFalse(Arrays.asList(actions).contains(null));
        // Passing true asks for the complete child list rather than whatever has been computed so
        // far.
        Node[] children = node.getChildren().getNodes(true);
        assertEquals(1, children.length);
        assertEquals(ChordQueueLibraryProject.SONGS_FOLDER, children[0].getName());
        assertEquals("a.chordqueue", children[0].getChildren().getNodes(true)[0].getDisplayName());
    }

    public void testNoSongsFolderNoChildNorSourceGroup() throws Exception
    {
        Project project = find(library(getWorkDir(), "lib", null));
        Node node = project.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
        assertEquals(0, node.getChildren().getNodes(true).length);
        // Without a songs folder there is no group under the generic type either, not just no
        // node.
        assertEquals(0, ProjectUtils.getSources(project).getSourceGroups(Sources.TYPE_GENERIC).length);
    }

    public void testSongsAreTheOnlySourceGroup() throws Exception
    {
        Project project = find(library(getWorkDir(), "lib", null, "a.chordqueue"));
        FileObject songs = project.getProjectDirectory().getFileObject(ChordQueueLibraryProject.SONGS_FOLDER);
        Sources sources = ProjectUtils.getSources(project);
        // The songs folder is reported both under the library's own group type and under the
        // generic type, with the same root.
        for (String type : new String[]{ChordQueueLibraryProject.CHORD_QUEUE_SOURCE_GROUP, Sources.TYPE_GENERIC})
        {
            SourceGroup[] groups = sources.getSourceGroups(type);
            assertEquals(type, 1, groups.length);
            assertEquals(songs, groups[0].getRootFolder());
            assertTrue(groups[0].contains(songs.getFileObject("a.chordqueue")));
        }
        // A type the project does not know yields an empty array rather than an error.
        assertEquals(0, sources.getSourceGroups("java").length);
    }

    public void testCopyDeleteAndRenameAreOffered() throws Exception
    {
        Project project = find(library(getWorkDir(), "lib", null, "a.chordqueue"));
        ActionProvider provider = project.getLookup().lookup(ActionProvider.class);
        List<String> commands = Arrays.asList(ActionProvider.COMMAND_COPY, ActionProvider.COMMAND_DELETE, ActionProvider.COMMAND_RENAME);
        // containsAll, because other commands may also be supported.
        assertTrue(Arrays.asList(provider.getSupportedActions()).containsAll(commands));
        for (String command : commands)
        {
            assertTrue(command, provider.isActionEnabled(command, project.getLookup()));
        }
        try
        {
            // Asking about a command the provider does not support throws IllegalArgumentException
            // instead of returning false.
            provider.isActionEnabled(ActionProvider.COMMAND_BUILD, project.getLookup());
            fail("build enabled");
        }
        catch (IllegalArgumentException expected)
        {
        }
        FileObject dir = project.getProjectDirectory();
        // All three operation interfaces report the same split: the metadata folder as metadata
        // and the songs folder as data.
        for (Class<? extends DataFilesProviderImplementation> operation : List.of(CopyOperationImplementation.class, DeleteOperationImplementation.class, MoveOrRenameOperationImplementation.class))
        {
            DataFilesProviderImplementation files = project.getLookup().lookup(operation);
            assertEquals(List.of(dir.getFileObject(ChordQueueLibraryProject.PROJECT_FILE)), files.getMetadataFiles());
            assertEquals(List.of(dir.getFileObject(ChordQueueLibraryProject.SONGS_FOLDER)), files.getDataFiles());
        }
        Project bare = find(library(getWorkDir(), "bare", null));
        // ProjectOperations gathers the data files from the project's operation implementations;
        // with no songs folder that list is empty.
        assertEquals("no songs, no data files", List.of(), ProjectOperations.getDataFiles(bare));
    }
}
