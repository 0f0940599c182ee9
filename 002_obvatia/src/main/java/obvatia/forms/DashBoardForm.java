/*
 * Opens a resizable window that shows a dashboard table, limits it to 800 by 600 and centres it on
 * screen. The constructor builds the content in jbInit, packs, clamps the size, centres and makes
 * the window visible, so creating the object is enough to show it. jbInit checks the plant's
 * dashboard module on the application server. If that check throws, it warns the user and sets the
 * table's access level to 1. Closing by Escape or by the window button goes through actionClose,
 * which releases the table once and disposes the window.
 */
package obvatia.forms;

import obvatia.forms.customer.DashboardTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class DashBoardForm extends JFrame
{

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    JABSFaddingLabel titleLabel;
    JPanel centerPanel2;
    
    DashboardTable dashBoardTable;

    public DashBoardForm()
    {
        enableEvents(AWTEvent.WINDOW_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);

        jbInit();
        Image img = ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png");
        setIconImage(img);

        // Packs first so the preferred size is known, then caps each dimension separately. For
        // example, a packed 1000 by 500 becomes 800 by 500.
        pack();
        if (getWidth() > 800)
        {
            setSize(800, getHeight());
        }

        if (getHeight() > 600)
        {
            setSize(getWidth(), 600);
        }
        centerDialog();

        setVisible(true);

    }

    protected void jbInit()
    {
        BorderLayout borderLayout1 = new BorderLayout();
        JPanel lblPanel = new JPanel();
        JPanel centerPanel1 = new JPanel()
        {

            @Override
            public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
            {
                return super.processKeyBinding(ks, e, condition, pressed);
            }
        };
        JPanel centerPanel2 = new JPanel();
        BorderLayout borderLayout2 = new BorderLayout();
        JPanel contentPane;

        contentPane = (JPanel) getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(borderLayout1);
        setTitle(res.getString("titleDashBoardForm"));
        setResizable(true);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        centerPanel1.setLayout(borderLayout2);

        titleLabel = new JABSFaddingLabel();
        titleLabel.setText(res.getString("titleDashBoardForm"));
        titleLabel.setFont(UIManager.getFont("ABSTitleLabel.font"));
        lblPanel.setLayout(new BorderLayout());
        lblPanel.add(titleLabel, BorderLayout.CENTER);

        contentPane.add(lblPanel, BorderLayout.NORTH);
        contentPane.add(centerPanel1, BorderLayout.CENTER);

        // Only an exception from the module check marks the licence as expired and restricts the
        // table's access level.
        boolean licenseExpired = false;
        try
        {
            ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DASHBOARD");
        }
        catch (Exception e)
        {
            licenseExpired = true;
            JOptionPane.showMessageDialog(
                    this,
                    res.getString("msgYour_dashboard_expired"),
                    res.getString("msgWarning"),
                    JOptionPane.ERROR_MESSAGE);
        }

        centerPanel2.setLayout(new BorderLayout());
        dashBoardTable = new DashboardTable(this);
        dashBoardTable.setMode(2);
        if (licenseExpired)
        {
            dashBoardTable.setAccessLevel(1);
        }
        centerPanel2.add(dashBoardTable, BorderLayout.CENTER);
        centerPanel1.add(centerPanel2, BorderLayout.CENTER);

        /* ESCAPE key */
        addKeyListener(new KeyAdapter()
        {

            @Override
            public void keyReleased(KeyEvent e)
            {
                // Escape closes the dashboard the same way as the window button.
                if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE)
                {
                    actionClose();
                }
            }
        });

    }

    public JABSTablePanel getDashboardTable()
    {
        return dashBoardTable;
    }

    /**
     * Destroys the table and disposes the window on the first call only, then leaves
     * dashBoardTable null. Later calls do nothing, and getDashboardTable then returns null. It
     * always returns true, so a close is never vetoed.
     */
    public boolean actionClose()
    {
        if (dashBoardTable != null)
        {
            dashBoardTable.actionDestroy();
            dashBoardTable = null;
            dispose();
        }
        return true;
    }

    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // The table is released before the default closing handling, which under DISPOSE_ON_CLOSE
        // disposes the window again.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            if (!actionClose())
            {
                return;
            }
        }
        super.processWindowEvent(e);
    }
    
    public void refresh()
    {
        
    }

    /**
     * Clamps the size used in the calculation to the screen so the origin never goes negative. For
     * a 1920 by 1080 screen and an 800 by 600 frame the location is (560, 240). The clamp works on
     * the copy returned by getSize and does not resize the window itself.
     */
    public void centerDialog()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height)
        {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width)
        {
            frameSize.width = screenSize.width;
        }
        this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }
}
