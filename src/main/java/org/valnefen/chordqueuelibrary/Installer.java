/*
 * Registers the .chordqueue extension as a MIME type and, once the module is restored, watches the
 * window registry for opened and closed editors. For each chord queue file shown or closed, it
 * adds or removes the file's path, relative to the owning project, in that project's
 * comma-separated OpenFiles property. Registry events are handed to a single worker thread, which
 * runs them one at a time in arrival order. Changing the property goes through
 * NotifyProperties.put, which marks the project modified so the next save writes the list;
 * loadProperties reads the list back to reopen those files.
 */
package org.valnefen.chordqueuelibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.modules.ModuleInstall;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * This maps the extension to text/chordqueue, the MIME type both event handlers below filter on.
 */
@MIMEResolver.ExtensionRegistration(displayName = "Chord queue files", mimeType = "text/chordqueue", extension = "chordqueue")
public class Installer extends ModuleInstall
{
    /**
     * A single worker thread means two registry events never rewrite OpenFiles from this listener
     * at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    @Override
    public void restored()
    {
        // Track opened and closed chord queue files in the owning project's properties
        WindowManager.getDefault().getRegistry().addPropertyChangeListener(evt ->
        {
            executor.execute(() ->
            {  
                switch (evt.getPropertyName())
                {
                    case "opened":
                        // For "opened", the registry gives the full sets of open components before
                        // and after the change, and the difference is what just opened; for
                        // example, old {A} and new {A, B} leave only B.
                        HashSet<TopComponent> newHashSet = (HashSet<TopComponent>) evt.getNewValue();
                        HashSet<TopComponent> oldHashSet = (HashSet<TopComponent>) evt.getOldValue();
                        newHashSet.stream()
                                .filter(t -> !oldHashSet.contains(t))
                                .filter(t ->
                                {
                                    // A component counts only if its DataObject has at least one
                                    // file of the chord queue MIME type; the mapping step then
                                    // takes the first such file.
                                    boolean retVal = false;
                                    DataObject dObj = t.getLookup().lookup(DataObject.class);
                                    if (Objects.nonNull(dObj))
                                    {
                                        retVal = dObj.files().stream().anyMatch(f -> f.getMIMEType().equals("text/chordqueue"));
                                    }
                                    return retVal;
                                })
                                .map(t ->
                                t
                                        .getLookup()
                                        .lookup(DataObject.class)
                                        .files()
                                        .stream()
                                        .filter(f -> f.getMIMEType().equals("text/chordqueue"))
                                        .findFirst()
                                        .get())
                                .forEach(f -> projectFileOpened(FileOwnerQuery.getOwner(f), f));
                        break;
                    case "tcClosed":
                        // For "tcClosed", the new value is the one component that closed; it is
                        // wrapped in a stream so the same filter and mapping as the opened case
                        // apply.
                        TopComponent tc = (TopComponent) evt.getNewValue();
                        Stream.of(tc)
                                .filter(t ->
                                {
                                    boolean retVal = false;
                                    DataObject dObj = t.getLookup().lookup(DataObject.class);
                                    if (Objects.nonNull(dObj))
                                    {
                                        retVal = dObj.files().stream().anyMatch(f -> f.getMIMEType().equals("text/chordqueue"));
                                    }
                                    return retVal;
                                })
                                .map(t ->
                                t
                                        .getLookup()
                                        .lookup(DataObject.class)
                                        .files()
                                        .stream()
                                        .filter(f -> f.getMIMEType().equals("text/chordqueue"))
                                        .findFirst()
                                        .get())
                                .forEach(f -> projectFileClosed(FileOwnerQuery.getOwner(f), f));
                        break;
                    default:
                        break;
                }
            });
        });
    }
    
    /**
     * Adds the file's path, relative to the project directory, to OpenFiles unless it is already
     * listed, then joins the list back with commas.
     */
    public void projectFileOpened(Project proj, FileObject fileObj)
    {
        // A file that no chord queue library owns has no OpenFiles to keep.
        Properties projProps = proj == null ? null : proj.getLookup().lookup(Properties.class);
        if (projProps == null)
        {
            return;
        }
        List<String> openedFiles = new ArrayList<>();
        if(projProps.containsKey(ChordQueueLibraryProject.OPEN_FILES_KEY))
        {
            // split always yields at least one element, so an empty stored value gives one empty
            // string, which the blank filter below drops; for example, "" plus
            // "songs/a.chordqueue" joins to "songs/a.chordqueue".
            openedFiles.addAll(Arrays.asList(projProps.getProperty(ChordQueueLibraryProject.OPEN_FILES_KEY).split(",")));
        }
        // Paths are kept relative to the project directory, matching how loadProperties resolves
        // each entry against that directory.
        String relPath = FileUtil.getRelativePath(proj.getProjectDirectory(), fileObj);
        if(!openedFiles.contains(relPath))
        {
            openedFiles.add(relPath);
            projProps.put(ChordQueueLibraryProject.OPEN_FILES_KEY, openedFiles.stream()
                                                            .filter(f -> !f.matches("^\\s*$"))
                                                            .collect(Collectors.joining(",")));
        }
    }
    
    /**
     * Removes the file's relative path from OpenFiles and stores the rest; nothing changes if the
     * key or the path is absent. For example, "a,b" after closing a becomes "b", and closing b
     * then leaves an empty string under the key.
     */
    public void projectFileClosed(Project proj, FileObject fileObj)
    {
        // A file that no chord queue library owns has no OpenFiles to keep.
        Properties projProps = proj == null ? null : proj.getLookup().lookup(Properties.class);
        if (projProps == null)
        {
            return;
        }
        if(projProps.containsKey(ChordQueueLibraryProject.OPEN_FILES_KEY))
        {
            List<String> openedFiles = new ArrayList<>(Arrays.asList(projProps.getProperty(ChordQueueLibraryProject.OPEN_FILES_KEY).split(",")));
            String relPath = FileUtil.getRelativePath(proj.getProjectDirectory(), fileObj);
            if(openedFiles.contains(relPath))
            {
                // List.remove(Object) takes out only the first equal entry.
                openedFiles.remove(FileUtil.getRelativePath(proj.getProjectDirectory(), fileObj));
                projProps.put(ChordQueueLibraryProject.OPEN_FILES_KEY, openedFiles.stream()
                                                            .filter(f -> !f.matches("^\\s*$"))
                                                            .collect(Collectors.joining(",")));
            }
        }
    }
}
