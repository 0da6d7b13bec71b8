/*
 * Treats a folder as a chord queue library when it holds a subfolder named by PROJECT_FILE, and
 * builds the project object for such a folder. On save, it makes sure the metadata and songs
 * folders exist, then writes the project's Properties from its lookup into project.properties
 * inside the metadata folder.
 */
package org.valnefen.chordqueuelibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ProjectFactory.class)
public class ChordQueueLibraryProjectFactory implements ProjectFactory
{
    @Override
    public boolean isProject(FileObject fo)
    {
        FileObject songqueueprojdir = fo.getFileObject(ChordQueueLibraryProject.PROJECT_FILE);
        // A plain file with that name does not count; the child must be a folder.
        return ((songqueueprojdir != null) && songqueueprojdir.isFolder());
    }

    @Override
    public Project loadProject(FileObject fo, ProjectState ps) throws IOException
    {
        // Returning null tells the platform that this factory does not own the folder.
        return isProject(fo) ? new ChordQueueLibraryProject(fo, ps) : null;
    }

    @Override
    public void saveProject(Project project) throws IOException, ClassCastException
    {
        FileObject projectRoot = project.getProjectDirectory();
        if (projectRoot.getFileObject(ChordQueueLibraryProject.PROJECT_FILE) == null)
        {
            // Saving is refused once the metadata folder is gone, so a deleted project is not
            // silently rebuilt on disk.
            throw new IOException("Project dir " + projectRoot.getPath() + " deleted, cannot save project");
        }
        
        // Make sure the project folders exist
        ((ChordQueueLibraryProject) project).getFolderWithName(ChordQueueLibraryProject.PROJECT_FILE, true);
        ((ChordQueueLibraryProject) project).getFolderWithName(ChordQueueLibraryProject.SONGS_FOLDER, true);
        
        
        // Update project properties
        String propsPath = ChordQueueLibraryProject.PROJECT_FILE + "/" + ChordQueueLibraryProject.PROJECT_PROPFILE;
        FileObject propertiesFile = projectRoot.getFileObject(propsPath);
        if (propertiesFile == null)
        {
            propertiesFile = FileUtil.createData(projectRoot, propsPath);
        }
        // The project's lookup is built once and cached, so this is the same NotifyProperties
        // instance that loadProperties filled and that put has since changed; those edits,
        // including OpenFiles, are what get stored.
        Properties properties = project.getLookup().lookup(Properties.class);
        File f = FileUtil.toFile(propertiesFile);
        try (FileOutputStream out = new FileOutputStream(f))
        {
            properties.store(out, "Chord Queue Library Project Properties");
        }
    }
}
