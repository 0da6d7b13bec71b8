package org.valnefen.chordqueuelibrary;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.CopyOperationImplementation;
import org.netbeans.spi.project.DeleteOperationImplementation;
import org.netbeans.spi.project.MoveOrRenameOperationImplementation;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.support.CommonProjectActions;
import org.netbeans.spi.project.ui.support.DefaultProjectOperations;
import org.netbeans.spi.project.ui.support.NodeFactorySupport;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * NetBeans project for a directory that holds a chordqueuelibrary metadata folder (with
 * project.properties inside) and a songs data folder.
 */
public class ChordQueueLibraryProject implements Project
{
    /**
     * Name of the metadata folder, not a file; a directory counts as a project only when it holds
     * a folder of this name.
     */
    public static final String PROJECT_FILE = "chordqueuelibrary";
    public static final String SONGS_FOLDER = "songs";
    public static final String PROJECT_PROPFILE = "project.properties";
    /**
     * The value is a comma-separated list of paths relative to the project directory, e.g.
     * "songs/a,songs/b"; these editors are reopened when the properties load.
     */
    public static final String OPEN_FILES_KEY = "OpenFiles";
    /**
     * Used as the source group name and also accepted as a type by getSourceGroups.
     */
    public static final String CHORD_QUEUE_SOURCE_GROUP = "chordqueues";
    public static final String SONG_QUEUE_PROJECT_ICON_PATH = "org/valnefen/chordqueuelibrary/icons/ChordQueueLibrary.png";
    public static final String CHORD_QUEUE_ICON_PATH = "org/valnefen/chordqueuelibrary/icons/note10.png";

    private final FileObject projectDir;
    private final ProjectState state;
    private Lookup lookup;

    public ChordQueueLibraryProject(FileObject dir, ProjectState state)
    {
        this.projectDir = dir;
        this.state = state;
    }

    @Override
    public FileObject getProjectDirectory()
    {
        return projectDir;
    }

    public String getProjectName()
    {
        return projectDir.getName();
    }

    @Override
    public Lookup getLookup()
    {
        // Built once per project instance, so loadProperties runs once and every caller shares the
        // same Properties object. The factory's saveProject and the Installer both read and update
        // that object.
        if (lookup == null)
        {
            lookup = Lookups.fixed(new Object[]
            {
                this,
                // Provides custom actions
                new ActionProviderImpl(),
                // Provides custom delete operation
                new ChordQueueLibraryDeleteOperation(this),
                 // Provides custom copy operation
                new ChordQueueLibraryCopyOperation(this),
                // Provides custom rename or move operation
                new ChordQueueLibraryRenameOperation(this),
                // Provides properties loaded from a file
                loadProperties(),
                // Provides information about this project (icon, name etc)
                new Info(),
                // Provides groups of files for various purposes
                new SongQueueProjectSources(),
                // Provides view hints to common UI actions
                new SongQueueProjectLogicalView(this)
            });
        }
        return lookup;
    }

    /**
     * Reads chordqueuelibrary/project.properties into a modification-tracking Properties. If the
     * file is absent or cannot be read, an empty tracking Properties is returned instead.
     */
    private Properties loadProperties()
    {
        FileObject propsFile = projectDir.getFileObject(PROJECT_FILE + "/" + PROJECT_PROPFILE);
        // Created even when the file is missing, so later puts still mark the project modified and
        // saveProject can write the file out.
        Properties properties = new NotifyProperties(state);
        if (propsFile != null)
        {
            try (InputStream in = propsFile.getInputStream())
            {
                properties.load(in);
                if(properties.containsKey(OPEN_FILES_KEY))
                {
                    // Reopening is deferred to the Swing event thread, where opening editors
                    // belongs, rather than done while the lookup is being built.
                    SwingUtilities.invokeLater(() -> Arrays.asList(properties.getProperty(OPEN_FILES_KEY).split(",")).forEach(f ->
                    {
                        try
                        {
                            // Each entry is resolved against the project directory; entries naming
                            // files that no longer exist are skipped without a message.
                            File file = new File(FileUtil.toFile(projectDir), f);
                            if(file.exists())
                            {
                                OpenCookie openCookie = FileUtil.toFileObject(file).getLookup().lookup(OpenCookie.class);
                                if (Objects.nonNull(openCookie))
                                {
                                    openCookie.open();
                                }
                            }
                        }
                        catch (Exception e1)
                        {
                            // Caught per entry, so one path that fails to open does not stop the
                            // remaining ones.
                            Logger.getLogger(ChordQueueLibraryProject.class).info("Could not open previously opened file", e1);
                        }}));
                }
            }
            catch (Exception e)
            {
                // A failed load is logged at debug level only, and the project opens with whatever
                // keys were read before the failure.
                Logger.getLogger(this.getClass()).debug(e);
            }
        }
        return properties;

    }

    /**
     * Properties that tell ProjectState the project is dirty, so the platform will later call the
     * factory's saveProject.
     */
    private static class NotifyProperties extends Properties
    {

        private final ProjectState state;
        private boolean loading;

        NotifyProperties(ProjectState state)
        {
            this.state = state;
        }

        @Override
        public synchronized void load(InputStream in) throws IOException
        {
            // Keys read from the file are already saved, so loading them marks nothing.
            loading = true;
            try
            {
                super.load(in);
            }
            finally
            {
                loading = false;
            }
        }

        @Override
        public Object put(Object key, Object val)
        {
            Object result = super.put(key, val);
            // Mark the project modified only when the value actually changed
            if (!loading && (result == null ^ val == null || (result != null && val != null && !val.equals(result))))
            {
                state.markModified();
            }
            return result;
        }
    }

    /**
     * Looks up a direct child of the project directory by name. Returns null when it is absent and
     * create is false, or when creating it fails; a failure is only printed.
     */
    public FileObject getFolderWithName(String name, boolean create)
    {
        FileObject result = projectDir.getFileObject(name);
        if ((result == null) && create)
        {
            try
            {
                result = projectDir.createFolder(name);
            }
            catch (IOException ioe) {ioe.printStackTrace();}
        }
        return result;
    }

    private class Info implements ProjectInformation
    {

        /**
         * Gets the short name of the project. Usually used as title of a window
         * and name for selection when there are multiple projects to choose
         * from. Must not be null.
         *
         * @return a short name.
         */
        @Override
        public String getName()
        {
            return getProjectDirectory().getName();
        }

        /**
         * Gets long name of the project. Here the same as {@link #getName}.
         *
         * @return a nice name, or null
         */
        @Override
        public String getDisplayName()
        {
            return getName();
        }

        /**
         * Gets an icon which may represent this project.
         *
         * @return a 16x16 icon, or null
         */
        @Override
        public Icon getIcon()
        {
            // A new ImageIcon is made on every call from the image loaded by ImageUtilities.
            return new ImageIcon(ImageUtilities.loadImage(SONG_QUEUE_PROJECT_ICON_PATH));
        }

        /**
         * Gets the project with which this object is associated. The project
         * must also be found in {@link #getLookup}.
         *
         * @return the project
         */
        @Override
        public Project getProject()
        {
            return ChordQueueLibraryProject.this;
        }

        /**
         * Adds a property change listener.
         *
         * @param pl the listener to add
         */
        @Override
        public void addPropertyChangeListener(PropertyChangeListener pl)
        {
        }

        /**
         * Removes a property change listener.
         *
         * @param pl the listener to remove
         */
        @Override
        public void removePropertyChangeListener(PropertyChangeListener pl)
        {
        }
    }

    private final class ActionProviderImpl implements ActionProvider
    {

        /**
         * Keep this list in step with the switch in isActionEnabled, which throws for any command
         * not listed.
         */
        private String[] supported =
        {
            ActionProvider.COMMAND_DELETE,
            ActionProvider.COMMAND_COPY,
            ActionProvider.COMMAND_RENAME
        };

        /**
         * Get the actions supported by this implementation. See
         * {@link ActionProvider#COMMAND_DELETE} and other constants in
         * {@link ActionProvider}.
         *
         * @return the supported actions
         */
        @Override
        public String[] getSupportedActions()
        {
            return supported;
        }

        /**
         * Invoke one of the supported actions.
         *
         * @param name the name of the command, e.g.
         * {@link ActionProvider#COMMAND_DELETE}
         * @param lookup the context in which to invoke the command; ignored
         * here.
         * @throws IllegalArgumentException if an unsupported command is
         * supplied in <code>name</code>
         */
        @Override
        public void invokeAction(String name, Lookup lookup) throws IllegalArgumentException
        {
            // Names are compared ignoring case, and each supported command hands off to the
            // platform's default project operation.
            if (name.equalsIgnoreCase(ActionProvider.COMMAND_DELETE))
            {
                DefaultProjectOperations.performDefaultDeleteOperation(ChordQueueLibraryProject.this);
            }
            else if (name.equalsIgnoreCase(ActionProvider.COMMAND_COPY))
            {
                DefaultProjectOperations.performDefaultCopyOperation(ChordQueueLibraryProject.this);
            }
            else if (name.equalsIgnoreCase(ActionProvider.COMMAND_RENAME))
            {
                DefaultProjectOperations.performDefaultRenameOperation(ChordQueueLibraryProject.this, getProjectName() + " Copy");
            }
        }

        /**
         * Check whether an action is enabled.
         *
         * @param command the name of the command, e.g.
         * {@link ActionProvider#COMMAND_DELETE}
         * @param lookup the context in which to invoke the command; ignored
         * here.
         * @return false if the command is not to be enabled for this context, or
         * true otherwise
         * @throws IllegalArgumentException if an unsupported command is
         * supplied in <code>command</code>
         */
        @Override
        public boolean isActionEnabled(String command, Lookup lookup) throws IllegalArgumentException
        {
            // Matched exactly. Every supported command is always enabled, and any other command
            // throws.
            switch (command)
            {
                case ActionProvider.COMMAND_DELETE:
                    return true;
                case ActionProvider.COMMAND_COPY:
                    return true;
                case ActionProvider.COMMAND_RENAME:
                    return true;
                default:
                    throw new IllegalArgumentException(command);
            }
        }
    }

    /**
     * Delete, copy and rename/move all report the same split: the metadata folder as metadata and
     * the songs folder as data. Nothing else in the project directory is listed.
     */
    private final class ChordQueueLibraryRenameOperation implements MoveOrRenameOperationImplementation
    {

        private final ChordQueueLibraryProject project;
        private final FileObject projectDir;

        public ChordQueueLibraryRenameOperation(ChordQueueLibraryProject project)
        {
            this.project = project;
            this.projectDir = project.getProjectDirectory();
        }

        @Override
        public void notifyRenamed(String newName) throws IOException
        {
        }

        @Override
        public void notifyRenaming() throws IOException
        {
            // nothing
        }

        @Override
        public void notifyMoved(Project newProject, File file, String newName) throws IOException
        {
        }

        @Override
        public void notifyMoving() throws IOException
        {
            // nothing
        }

        @Override
        public List<FileObject> getMetadataFiles()
        {
            List<FileObject> metadataFiles = new ArrayList<FileObject>();
            metadataFiles.add(projectDir.getFileObject(PROJECT_FILE));
            return metadataFiles;
        }

        @Override
        public List<FileObject> getDataFiles()
        {

            List<FileObject> dataFiles = new ArrayList<>();
            // A library may have no songs folder yet; the operations refuse a null entry.
            Optional.ofNullable(projectDir.getFileObject(SONGS_FOLDER)).ifPresent(dataFiles::add);
            return dataFiles;
        }
    }

    private final class ChordQueueLibraryDeleteOperation implements DeleteOperationImplementation
    {

        private final ChordQueueLibraryProject project;
        private final FileObject projectDir;

        public ChordQueueLibraryDeleteOperation(ChordQueueLibraryProject project)
        {
            this.project = project;
            this.projectDir = project.getProjectDirectory();
        }

        @Override
        public void notifyDeleting() throws IOException
        {
        }

        @Override
        public void notifyDeleted() throws IOException
        {
        }

        @Override
        public List<FileObject> getMetadataFiles()
        {
            List<FileObject> metadataFiles = new ArrayList<FileObject>();
            metadataFiles.add(projectDir.getFileObject(PROJECT_FILE));
            return metadataFiles;
        }

        @Override
        public List<FileObject> getDataFiles()
        {

            List<FileObject> dataFiles = new ArrayList<>();
            // A library may have no songs folder yet; the operations refuse a null entry.
            Optional.ofNullable(projectDir.getFileObject(SONGS_FOLDER)).ifPresent(dataFiles::add);
            return dataFiles;
        }
    }

    private final class ChordQueueLibraryCopyOperation implements CopyOperationImplementation
    {

        private final ChordQueueLibraryProject project;
        private final FileObject projectDir;

        public ChordQueueLibraryCopyOperation(ChordQueueLibraryProject project)
        {
            this.project = project;
            this.projectDir = project.getProjectDirectory();
        }

        @Override
        public List<FileObject> getMetadataFiles()
        {
            List<FileObject> metadataFiles = new ArrayList<>();
            metadataFiles.add(projectDir.getFileObject(PROJECT_FILE));
            return metadataFiles;
        }

        @Override
        public List<FileObject> getDataFiles()
        {
            List<FileObject> dataFiles = new ArrayList<FileObject>();
            // A library may have no songs folder yet; the operations refuse a null entry.
            Optional.ofNullable(projectDir.getFileObject(SONGS_FOLDER)).ifPresent(dataFiles::add);
            return dataFiles;
        }

        @Override
        public void notifyCopying() throws IOException
        {
        }

        @Override
        public void notifyCopied(Project newProject, File file, String newName) throws IOException
        {
        }
    }

    /**
     * Supplies the node shown for this project in the Projects view.
     */
    private class SongQueueProjectLogicalView implements LogicalViewProvider
    {

        private final ChordQueueLibraryProject project;

        public SongQueueProjectLogicalView(ChordQueueLibraryProject project)
        {
            this.project = project;
        }

        @Override
        public Node createLogicalView()
        {
            try
            {
                //Obtain the project directory's node:
                FileObject projectDir = project.getProjectDirectory();
                // The project directory's folder node is wrapped, so the project node starts from
                // the folder's own node and lookup.
                DataFolder projectFolder = DataFolder.findFolder(projectDir);
                Node projFolderNode = projectFolder.getNodeDelegate();
                //Decorate the project directory's node:
                return new ProjectNode(projFolderNode, project);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any failure leaves an empty leaf node, so the project still appears, just
                // without children.
                return new AbstractNode(Children.LEAF);
            }
        }

        @Override
        public Node findPath(Node node, Object object)
        {
            // Returning null means no node is found for a given object inside this project.
            return null;
        }
    }

    private final class ProjectNode extends FilterNode
    {

        final ChordQueueLibraryProject project;

        public ProjectNode(Node node, ChordQueueLibraryProject project) throws DataObjectNotFoundException
        {
            // Children come from node factories registered under the layer folder
            // Projects/chord-queue-library/Nodes. The lookup puts the project ahead of the folder
            // node's lookup, so project actions find it.
            super(node, NodeFactorySupport.createCompositeChildren(project, "Projects/chord-queue-library/Nodes"), new ProxyLookup(Lookups.singleton(project), node.getLookup()));
            this.project = project;
        }

        @Override
        public Image getIcon(int type)
        {
            return ImageUtilities.loadImage(SONG_QUEUE_PROJECT_ICON_PATH);
        }

        @Override
        public Image getOpenedIcon(int type)
        {
            return getIcon(type);
        }

        @Override
        public Action[] getActions(boolean context)
        {
            // The context menu offers only these generic project actions; copy, delete and rename
            // reach ActionProviderImpl.
            return new Action[]
            {
                CommonProjectActions.newFileAction(),
                CommonProjectActions.copyProjectAction(),
                CommonProjectActions.deleteProjectAction(),
                CommonProjectActions.closeProjectAction(),
                CommonProjectActions.renameProjectAction()
            };
        }

        @Override
        public String getDisplayName()
        {
            return project.getProjectDirectory().getName();
        }
    }

    private final class SongQueueProjectSourceGroup implements SourceGroup
    {

        private String name;
        private String displayName;
        private Icon icon;
        private FileObject rootFolder;
        private EventListenerList listeners = new EventListenerList();

        public SongQueueProjectSourceGroup(String name, String displayName, Icon icon, FileObject rootFolder)
        {
            this.name = name;
            this.displayName = displayName;
            this.icon = icon;
            this.rootFolder = rootFolder;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
            listeners.add(PropertyChangeListener.class, listener);
        }

        @Override
        public boolean contains(FileObject file)
        {
            // Holds the root itself and everything below it.
            return file.equals(rootFolder) || FileUtil.isParentOf(rootFolder, file);
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public Icon getIcon(boolean opened)
        {
            return icon;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public FileObject getRootFolder()
        {
            return rootFolder;
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
            listeners.remove(PropertyChangeListener.class, listener);
        }
    }

    /**
     * Exposes the songs folder as the single source group.
     */
    private final class SongQueueProjectSources implements Sources
    {

        private EventListenerList listeners = new EventListenerList();
        private SourceGroup songQueueSourceGroup;

        public SongQueueProjectSources()
        {
            Icon songQueueIcon = ImageUtilities.loadImageIcon(CHORD_QUEUE_ICON_PATH, false);
            // create is false, so the root is null when songs does not yet exist, and then no group
            // is given. It is read once when the lookup is built, so a folder created afterwards is
            // not picked up here.
            FileObject songsRootFolder = getFolderWithName(SONGS_FOLDER, false);
            songQueueSourceGroup = new SongQueueProjectSourceGroup(CHORD_QUEUE_SOURCE_GROUP, "Songs", songQueueIcon, songsRootFolder);

        }

        @Override
        public void addChangeListener(ChangeListener listener)
        {
            listeners.add(ChangeListener.class, listener);
        }

        @Override
        public SourceGroup[] getSourceGroups(String type)
        {
            // The same group answers both the custom type and the generic type; any other type,
            // or a missing songs folder, gets an empty array, as a group must have a root.
            switch (type)
            {
                case CHORD_QUEUE_SOURCE_GROUP:
                case Sources.TYPE_GENERIC:
                    return songQueueSourceGroup.getRootFolder() == null ? new SourceGroup[]{} : new SourceGroup[]
                    {
                        songQueueSourceGroup
                    };
                default:
                    return new SourceGroup[]{};
            }
        }

        @Override
        public void removeChangeListener(ChangeListener listener)
        {
            listeners.remove(ChangeListener.class, listener);
        }
    }
}
