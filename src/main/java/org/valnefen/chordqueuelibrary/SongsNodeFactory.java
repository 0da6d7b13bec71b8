package org.valnefen.chordqueuelibrary;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.spi.project.ui.support.NodeFactory;
import org.netbeans.spi.project.ui.support.NodeFactorySupport;
import org.netbeans.spi.project.ui.support.NodeList;
import org.openide.loaders.DataFolder;

/**
 * Gives a library's node in the Projects window its one child: the songs folder, with its files
 * below it.
 */
@NodeFactory.Registration(projectType = "chord-queue-library")
public class SongsNodeFactory implements NodeFactory
{
    @Override
    public NodeList<?> createNodes(Project project)
    {
        // The root comes from the project's Sources, so the view shows the same folder that the
        // New File wizard offers; there is no group while songs does not exist.
        Sources sources = project.getLookup().lookup(Sources.class);
        SourceGroup[] groups = sources.getSourceGroups(ChordQueueLibraryProject.CHORD_QUEUE_SOURCE_GROUP);
        if (groups.length == 0)
        {
            return NodeFactorySupport.fixedNodeList();
        }
        return NodeFactorySupport.fixedNodeList(DataFolder.findFolder(groups[0].getRootFolder()).getNodeDelegate().cloneNode());
    }
}
