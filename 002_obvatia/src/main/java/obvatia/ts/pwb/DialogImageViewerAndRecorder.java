/*
 * Shows the stored pictures of one item one at a time and, in recorder mode, lets the user copy
 * picture files in or delete the one shown. The constructor fixes the item's folder and builds the
 * buttons; showDialog fills the description rows, reads the folder and opens the modal window. The
 * images array and the current index are shared state: every add or remove rereads the folder,
 * redisplays through showImage, which keeps the index in range, and reports the new count to the
 * parent.
 */
package obvatia.ts.pwb;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * The images of an item (a garment or a residential item): the item is described at the top, its
 * images are shown one at a time. In recorder mode images can be added (picture files) and removed.
 * The images of an item are kept in its own folder under the user's settings folder
 * (images/GARMENT/<item ID>); the screen that opened the window is told the number of images
 * after each change.
 */
public class DialogImageViewerAndRecorder extends JDialog {

	private static final long serialVersionUID = 1L;

	/** What the user may do. */
	public enum Mode {
		VIEW_ONLY, VIEW_AND_RECORDER
	}

	/** Where the window is shown: the client or a touch-screen station (large buttons). */
	public enum ScreenMode {
		NORMAL_CLIENT, TOUCH_SCREEN
	}

	/** The kind of item. */
	public enum PackageType {
		GARMENT, RESIDENTIAL
	}

	private final ABSResourceBundle res = ABSResourceBundle.getBundle("ImageViewer_Res");

	/**
	 * May be null; then no one is told of changes.
	 */
	private final IParentOfImageViewerAndRecorderDialog parent;
	private final Mode mode;
	private final ScreenMode screenMode;
	/**
	 * Fixed at construction from the base folder, "images", the package type name and the item ID;
	 * for example RESIDENTIAL item 42 gives images/RESIDENTIAL/42.
	 */
	private final File folder;

	private final ABSGridBagPanel infoPanel = new ABSGridBagPanel();
	private final JLabel lblImage = new JLabel("", SwingConstants.CENTER);
	private final JLabel lblPosition = new JLabel("", SwingConstants.CENTER);
	/**
	 * Sorted snapshot of the folder, replaced by loadImages; empty while the folder does not
	 * exist.
	 */
	private File[] images = new File[0];
	/**
	 * Index into images of the picture shown; 0 when there are none.
	 */
	private int current = 0;

	public DialogImageViewerAndRecorder(Frame owner, IParentOfImageViewerAndRecorderDialog parent, Mode mode, ScreenMode screenMode,
			PackageType packageType, long itemID) {
		super(owner, true);
		this.parent = parent;
		this.mode = mode;
		this.screenMode = screenMode;
		// Falls back to the user's home folder when no settings path is set.
		String base = JABSTablePanel.getPath() != null ? JABSTablePanel.getPath() : System.getProperty("user.home");
		this.folder = new File(new File(new File(base, "images"), packageType.name()), String.valueOf(itemID));
		setTitle(res.getString("titleImages"));
		// Both the window frame and the Close button dispose the window.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		jbInit();
	}

	private void jbInit() {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnPrevious = createButton("btnPrevious");
		// Previous and Next may pass indexes out of range; showImage clamps them, so both stop at
		// the ends.
		btnPrevious.addActionListener(e -> showImage(current - 1));
		JButton btnNext = createButton("btnNext");
		btnNext.addActionListener(e -> showImage(current + 1));
		buttons.add(btnPrevious);
		buttons.add(btnNext);
		// Add and Remove exist only in recorder mode, so in view-only mode the folder is never
		// changed.
		if (mode == Mode.VIEW_AND_RECORDER) {
			JButton btnAdd = createButton("btnAdd");
			btnAdd.addActionListener(e -> actionAddImage());
			JButton btnRemove = createButton("btnRemove");
			btnRemove.addActionListener(e -> actionRemoveImage());
			buttons.add(btnAdd);
			buttons.add(btnRemove);
		}
		JButton btnClose = createButton("btnClose");
		btnClose.addActionListener(e -> dispose());
		buttons.add(btnClose);

		JPanel center = new JPanel(new BorderLayout());
		center.add(lblImage, BorderLayout.CENTER);
		center.add(lblPosition, BorderLayout.SOUTH);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(infoPanel, BorderLayout.NORTH);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(800, 650));
	}

	private JButton createButton(String key) {
		JButton button = new JButton(res.getString(key));
		// Only touch-screen windows get the big font and 150x60 buttons; otherwise Swing defaults
		// apply.
		if (screenMode == ScreenMode.TOUCH_SCREEN) {
			button.setFont(TSSettings.BUTTON_BIG_FONT);
			button.setPreferredSize(new Dimension(150, 60));
		}
		return button;
	}

	/**
	 * Describes the item and shows the window with its first image.
	 *
	 * @param cww unused (no customer wearer record is shown)
	 */
	public void showDialog(String primaryID, Customer customer, boolean isPoolItem, DistributionPoint distributionPoint, Wearer wearer, Object cww,
			Product product, SizeDefinition size) {
		// Rows start at 1 and addInfo returns the next row, so skipped rows leave no gap.
		int line = 1;
		line = addInfo(line, "lblIDCode", primaryID);
		if (customer != null) {
			line = addInfo(line, "lblCustomer", customer.getNumber() + " " + (customer.getName() == null ? "" : customer.getName()));
		}
		// A pool item shows its distribution point and a personal item its wearer, never both.
		if (isPoolItem && distributionPoint != null) {
			line = addInfo(line, "lblDistributionPoint", distributionPoint.getDistributionPointNumber() + " " + (distributionPoint.getDescription() == null ? "" : distributionPoint.getDescription()));
		}
		if (!isPoolItem && wearer != null) {
			line = addInfo(line, "lblWearer", wearer.getWearerNumber() + " " + (wearer.getFullName() == null ? "" : wearer.getFullName()));
		}
		if (product != null) {
			line = addInfo(line, "lblProduct", product.getCode() + " " + (product.getDescription(ABSSettings.getCurrentLanguage()) == null ? ""
					: product.getDescription(ABSSettings.getCurrentLanguage()).getDescription()));
		}
		if (size != null) {
			line = addInfo(line, "lblSize", size.getCode() + " " + (size.getDescription(ABSSettings.getCurrentLanguage()) == null ? ""
					: size.getDescription(ABSSettings.getCurrentLanguage()).getDescription()));
		}
		// The folder is read here and after each change, not on every navigation.
		loadImages();
		showImage(0);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	private int addInfo(int line, String key, String text) {
		infoPanel.addComponent(new JLabel(res.getString(key)), line, 1);
		infoPanel.addComponent(new JLabel(text), line, 2);
		return line + 1;
	}

	private void loadImages() {
		// Only plain files count; listFiles returns null when the folder is missing or cannot be
		// read, which becomes an empty array.
		File[] files = folder.listFiles(File::isFile);
		images = files == null ? new File[0] : files;
		// Sorted by path; names of added files start with the time in milliseconds, so they tend
		// to follow in the order they were added.
		Arrays.sort(images);
	}

	private void showImage(int index) {
		if (images.length == 0) {
			current = 0;
			lblImage.setIcon(null);
			lblImage.setText(res.getString("lblNoImages"));
			lblPosition.setText("");
			return;
		}
		// Clamped into range: with 3 images, -1 shows the first and 3 shows the last.
		current = Math.max(0, Math.min(index, images.length - 1));
		ImageIcon icon = new ImageIcon(images[current].getPath());
		Image image = icon.getImage();
		// Before the label is laid out its size is 0, so 760x480 is assumed; Math.max keeps each
		// bound at least 1.
		int width = Math.max(1, lblImage.getWidth() > 0 ? lblImage.getWidth() : 760);
		int height = Math.max(1, lblImage.getHeight() > 0 ? lblImage.getHeight() : 480);
		// Only larger pictures are reduced, keeping their proportions: 1520x960 into 760x480 gives
		// scale 0.5 and 760x480; smaller ones show at natural size.
		if (icon.getIconWidth() > width || icon.getIconHeight() > height) {
			double scale = Math.min((double) width / icon.getIconWidth(), (double) height / icon.getIconHeight());
			image = image.getScaledInstance((int) (icon.getIconWidth() * scale), (int) (icon.getIconHeight() * scale), Image.SCALE_SMOOTH);
		}
		lblImage.setText("");
		lblImage.setIcon(new ImageIcon(image));
		lblPosition.setText((current + 1) + " / " + images.length);
	}

	/** Adds picture files chosen by the user to the images of the item. */
	private void actionAddImage() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter("Images", "jpg", "jpeg", "png", "gif", "bmp"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			folder.mkdirs();
			for (File file : chooser.getSelectedFiles()) {
				// The time prefix keeps a file of the same name from replacing an earlier image;
				// REPLACE_EXISTING only matters if the full name repeats.
				String name = System.currentTimeMillis() + "_" + file.getName();
				Files.copy(file.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			// A failed copy stops the remaining files, but the folder is still reread below, so
			// the images copied so far appear.
			ExceptionHandler.handle(e);
		}
		loadImages();
		// Shows the last image in sorted order, which is normally one just added.
		showImage(images.length - 1);
		notifyParent();
	}

	/** Removes the image shown from the images of the item. */
	private void actionRemoveImage() {
		// Does nothing when there are no images or the user does not confirm.
		if (images.length == 0 || JOptionPane.showConfirmDialog(this, res.getString("msgRemoveImage"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		if (!images[current].delete()) {
			// A failed delete is only logged, and the reread then still lists the file.
			ExceptionHandler.handleWithLogOnly(new Exception("Image could not be removed: " + images[current]), "");
		}
		loadImages();
		// The same index now points at the following image; if the last one was removed, showImage
		// clamps back to the new last.
		showImage(current);
		notifyParent();
	}

	private void notifyParent() {
		if (parent != null) {
			// Passes the count after the reread, so it matches the folder.
			parent.updateNumberOfImagesPerItem(images.length);
		}
	}
}
