/*
 * A JFileChooser set up in its constructor with a start folder, single or multiple selection, and
 * a choice of files or folders. Its propertyChange handler acts only on the directory-changed
 * property, where it sets an empty selection; it ignores every other property.
 */
package obvatia.forms;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * The file chooser of the administrator's tools: opens in the scripts folder, for one or several
 * files (or folders); going to another folder drops the selection made in the one before.
 */
public class MyFileChooser extends JFileChooser implements PropertyChangeListener
{
	private static final long serialVersionUID = 1L;

	public MyFileChooser(File currentDirectory, boolean multiSelection, boolean directoriesOnly)
	{
		super(currentDirectory);
		setMultiSelectionEnabled(multiSelection);
		// With directoriesOnly false, only plain files can be chosen, not files and folders
		// together.
		setFileSelectionMode(directoriesOnly ? DIRECTORIES_ONLY : FILES_ONLY);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName()))
			setSelectedFiles(new File[0]);
	}
}
