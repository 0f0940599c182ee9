/*
 * Maintains a treatment check scheme: a required six-character upper-case code, a description, an
 * active flag, and two tabs holding the scheme's detail lines and its products. mapObjectToScreen
 * fills the fields and both tables from the scheme. mapScreenToObject copies the fields back and
 * takes the detail list from the detail table's model. create inserts the scheme through the
 * product manager and then saves each detail one by one, while store and remove act on the scheme
 * alone.
 */
package obvatia.forms.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.models.ors.TreatmentCheckSchemeDetailTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JTreatmentCheckScheme extends JABSPresentationObject
{
    private ABSResourceBundle res;
    private JLabel lblCode; 
    private JABSStringTextField txtCode;
    private JLabel lblDescription;
    private JABSDescriptionField txtDescription;
    private JABSCheckBox cbActive;
	private TreatmentCheckSchemeDetailTable schemeDetailTable;
	private ProductTreatmentCheckSchemeTable productTable;
	private JTabbedPane tabbedPane;


    public JTreatmentCheckScheme()
    {
        super();
        setCurrentObject(new TreatmentCheckScheme());
    }

    public void create() throws Exception
    {
        PersistentObject po = getCurrentObject();

        // The scheme is created first and its new ID is set on it before any detail is saved.
        po.setID(ProxyAppServer.getInstance().getProductMgr().genericCreate(po));
        ArrayList details = ((TreatmentCheckScheme)po).getCheckSchemeDetails();
		Iterator i = details.iterator();
		while(i.hasNext())
		{
			TreatmentCheckSchemeDetail tcsd = (TreatmentCheckSchemeDetail) i.next();
			// An ID of -1 marks a detail that has not been stored yet. A detail with -1 is created
			// and receives the returned ID, while one with, for example, ID 42 is updated.
			if(tcsd.getID() == -1)
				tcsd.setID(ProxyAppServer.getInstance().getProductMgr().genericCreate(tcsd));
			else
				ProxyAppServer.getInstance().getProductMgr().genericUpdate(tcsd);
		}
    }
    
    public PersistentObject load(long id) throws Exception
    {
        return (TreatmentCheckScheme) ProxyAppServer.getInstance().getProductMgr().genericLoad(id, TreatmentCheckScheme.class);
    }

    public void remove() throws Exception
    {
        // After the delete, the detail table's data is cleared so the removed scheme's lines no
        // longer show.
        ProxyAppServer.getInstance().getProductMgr().genericDelete(getCurrentObject().getID(), TreatmentCheckScheme.class);
		((TreatmentCheckSchemeDetailTableModel)schemeDetailTable.getTableModel()).setDataArray(null);
    }

    public void store() throws Exception
    {
        // Unlike create, store hands the whole scheme to a single genericUpdate call and saves no
        // detail separately.
        ProxyAppServer.getInstance().getProductMgr().genericUpdate(getCurrentObject());

    }

    public JComponent getFocusedComponent(int mode)
    {
        // Every mode, 2 included, puts the focus on the code field.
        switch (mode)
        {
            case 2 :
                return txtCode;
            default:
                return txtCode;
        }
    }

	protected void mapScreenToObject(PersistentObject po)
	{
		TreatmentCheckScheme tcs = (TreatmentCheckScheme) po;
		// The cast leaves null as null, so a missing object is caught here before any field is
		// read.
		if(tcs == null)
			return;

		tcs.setCode(txtCode.getText());
		tcs.setDescription(txtDescription.getText());
		tcs.setActive(cbActive.isSelected());
		// The scheme's detail list is replaced by the list currently held in the detail table's
		// model.
		tcs.setCheckSchemeDetails(((TreatmentCheckSchemeDetailTableModel)schemeDetailTable.getTableModel()).getDataArray());
	}
    
	protected void mapObjectToScreen(PersistentObject po)
	{
		TreatmentCheckScheme tcs = (TreatmentCheckScheme) po;
		txtCode.setText(tcs.getCode());
		txtDescription.setText(tcs.getDescription());
		cbActive.setSelected(tcs.isActive());
		schemeDetailTable.populate(tcs);
		// Only a stored scheme, one whose ID is not -1, has its report title set again from the
		// table's current title.
		if(tcs.getID() != -1)
			schemeDetailTable.setReportTitle(schemeDetailTable.getReportTitle());
		// The print header is built after the fields are filled, so it uses the values just
		// loaded.
		schemeDetailTable.setHeaderForPrint(txtCode.getText(), txtDescription.getText(), cbActive.isSelected());
		// The product tab is filled from the selection criteria the table reads from the database.
		productTable.populate(productTable.getSelectionCriteriaFromDB());
	}

    public void actionDestroy()
    {
        super.actionDestroy();
    }

    protected void initialize()
    {
        res = ABSResourceBundle.getBundle("TreatmentCheckScheme_Res");

		lblCode = new JLabel();
		lblCode.setText(res.getString("lblCode"));
		txtCode = new JABSStringTextField();
		txtCode.setNotNull(true);
		txtCode.setNoOfChars(6);
		txtCode.setUppercase(true);
		txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCode.setLabelFor(txtCode);
        
		lblDescription = new JLabel();
		lblDescription.setText(res.getString("lblDescription"));
		txtDescription = new JABSDescriptionField();
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtDescription.setNoOfChars(30);
		lblDescription.setLabelFor(txtDescription);

		cbActive = new JABSCheckBox(res.getString("lblActive"));
    }   

    protected void jbInit()
    {
		initialize();

		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();

		gridBagPanel.addComponent(lblCode, 1, 1);
		gridBagPanel.addComponent(txtCode, 1, 2);
		gridBagPanel.addComponent(cbActive, 1, 3);
		gridBagPanel.addComponent(lblDescription, 2, 1);
		gridBagPanel.addComponent(txtDescription, 2, 2);

		schemeDetailTable = new TreatmentCheckSchemeDetailTable(this, res.getString("titleSchemeDetails"));
		productTable = new ProductTreatmentCheckSchemeTable(this, res.getString("titleProducts"));
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab(res.getString("tabDetails"), schemeDetailTable);
		tabbedPane.addTab(res.getString("tabProducts"), productTable);
		// Both tables take the tabbed pane's preferred size, which is read after both tabs have
		// been added.
		schemeDetailTable.setPreferredSize(tabbedPane.getPreferredSize());
		productTable.setPreferredSize(tabbedPane.getPreferredSize());

        setLayout(new BorderLayout());

		JPanel panelDummy = new JPanel();
		panelDummy.setLayout(new BorderLayout());
		panelDummy.add(gridBagPanel, BorderLayout.WEST);

		add(panelDummy, BorderLayout.NORTH);
		add(tabbedPane, BorderLayout.CENTER);
    }
    
    public boolean canCloseChildDialogs()
    {
        // The result is simply that of the base class check.
        boolean retValue = super.canCloseChildDialogs();
        if (!retValue)
            return false;
   
        return true;
    }



}
