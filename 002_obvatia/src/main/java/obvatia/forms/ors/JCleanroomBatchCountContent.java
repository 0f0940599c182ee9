/*
 * Shows one counted item of a cleanroom batch for one customer and lets the user lower only its
 * quantity. The customer, product, size, finishing method and container are read-only fields
 * filled in mapObjectToScreen. That method also records the loaded quantity both on the object and
 * in quantityOld. validateObject checks the new value against quantityOld before mapScreenToObject
 * copies it back, and store sends the current object to the ORS manager's modify call.
 */
package obvatia.forms.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JCleanroomBatchCountContent extends JABSPresentationObjectGeneric <CleanroomBatchCountContent>
{
	private ABSResourceBundle res;
    private JLabel lblCustomer;
    private JABSRedisplayField txtCustomer;
    private JLabel lblProduct;
    private JABSRedisplayField txtProduct;
    private JLabel lblSize;
    private JABSRedisplayField txtSize;
    private JLabel lblFinMethod;
	private JABSRedisplayField txtFinMethod;
	private JLabel lblContainer;
    private JABSRedisplayField txtContainer;
    private JLabel lblQuantity;
    private JABSNumberTextField txtQuantity;
    
    /**
     * Quantity as last shown by mapObjectToScreen; validateObject uses it as the upper bound for
     * the edited quantity.
     */
    private int quantityOld;
	
    public JCleanroomBatchCountContent()
	{
		super();
		setCurrentObject(new CleanroomBatchCountContent());
	}

	protected void jbInit()
	{
		res = ABSResourceBundle.getBundle("CleanroomBatch_Res");
    
		initialize();

        Insets insets = new Insets(2, 10, 2, 2);

        ABSGridBagPanel gridPanel = new ABSGridBagPanel(insets);
		// Each label is added at the current row in column 1, and its field then takes column 2 of
		// the same row before the post-increment moves on, so the six pairs land on rows 1 to 6.
		int line = 1;
		gridPanel.addComponent(lblCustomer, line, 1);
		gridPanel.addComponent(txtCustomer, line++, 2);
        gridPanel.addComponent(lblProduct, line, 1);
        gridPanel.addComponent(txtProduct, line++, 2);
        gridPanel.addComponent(lblSize, line, 1);
        gridPanel.addComponent(txtSize, line++, 2);
        gridPanel.addComponent(lblFinMethod, line, 1);
        gridPanel.addComponent(txtFinMethod, line++, 2);
		gridPanel.addComponent(lblContainer, line, 1);
		gridPanel.addComponent(txtContainer, line++, 2);
		gridPanel.addComponent(lblQuantity, line, 1);
		gridPanel.addComponent(txtQuantity, line++, 2);

        JPanel outerPanel = new JPanel(new BorderLayout());
        // Placing the grid WEST and the wrapper NORTH keeps the form at its preferred size in the
        // top-left corner instead of stretching.
        outerPanel.add(gridPanel, BorderLayout.WEST);

		setLayout(new BorderLayout());
        add(outerPanel, BorderLayout.NORTH);


	}
	private void initialize()
	{
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer"));
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomer.setLabelFor(txtCustomer);

        lblProduct = new JLabel();
        lblProduct.setText(res.getString("colProduct"));
        txtProduct= new JABSRedisplayField();
        txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblProduct.setLabelFor(txtProduct);
        
        lblSize = new JLabel();
        lblSize.setText(res.getString("colSize"));
        txtSize= new JABSRedisplayField();
        txtSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblSize.setLabelFor(txtSize);

        lblFinMethod = new JLabel();
		 lblFinMethod.setText(res.getString("colFinMethod"));
		 txtFinMethod= new JABSRedisplayField();
		 txtFinMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		 lblFinMethod.setLabelFor(txtFinMethod);

        lblContainer = new JLabel();
		 lblContainer.setText(res.getString("colContainer"));
		 txtContainer= new JABSRedisplayField();
		 txtContainer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		 lblContainer.setLabelFor(txtContainer);

		lblQuantity = new JLabel();
		lblQuantity.setText(res.getString("colQuantity"));
		txtQuantity = new JABSNumberTextField();
		txtQuantity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblQuantity.setLabelFor(txtQuantity);

	}
	protected void mapObjectToScreen(CleanroomBatchCountContent po)
	{
		// Without a batch customer the customer chain below cannot be followed, so the screen
		// keeps whatever it showed before.
		if (po == null || po.getCleanroomBatchCustomer() == null)
			return;

		// Each descriptive field joins a code or number with its description, separated by a
		// single space.
		txtCustomer.setText(po.getCleanroomBatchCustomer().getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + po.getCleanroomBatchCustomer().getDistributionPoint().getDepartment().getCustomer().getName());
		txtProduct.setText(po.getProductLink().getCode() +  " "+ po.getProductLink().getDescription());
		txtSize.setText(po.getSizeDefinitionLink().getCode() +  " "+ po.getSizeDefinitionLink().getDescription());
		txtFinMethod.setText(po.getFinishingMethod().getCode() +  " "+ po.getFinishingMethod().getDescription());
		txtContainer.setText(po.getCustomerContainer());
   
		txtQuantity.setValue(po.getQuantity());
		// The loaded quantity is kept on the object and in this form, so a later validation
		// compares against the value from load time rather than against edits.
		po.setQuantityOld(po.getQuantity());
		quantityOld = po.getQuantity();
	}
	protected void mapScreenToObject(CleanroomBatchCountContent po)
	{
		// The field's value is narrowed to int with a cast before it is stored.
		po.setQuantity((int)txtQuantity.getValue());
 	}
	
	public CleanroomBatchCountContent load(long id) throws Exception
	{
		PersistentObject po =
			ProxyAppServer.getInstance().getOrsMgr().genericLoad(id, CleanroomBatchCountContent.class);
		return (CleanroomBatchCountContent) po;
	}
	
	public void store() throws Exception
	{
		ProxyAppServer.getInstance().getOrsMgr().modifyCleanroomBatchCountContent(getCurrentObject());
	}
    
    protected boolean validateObject()
    {
        // The base class checks run first, and a failure there stops before either quantity
        // message can appear.
        if (!super.validateObject())
            return false;
        
		// The increase check runs before the sign check. With a loaded quantity of 10, entering 12
		// is rejected here, 7 passes both checks, and -1 passes this check but is rejected by the
		// next one.
		if(txtQuantity.getValue() > quantityOld)
		{
			JOptionPane.showMessageDialog(this, res.getString("msgQuantityCannotBeIncreased"));
			return false;
		}
				
		if(txtQuantity.getValue() < 0)
		{
			JOptionPane.showMessageDialog(this, res.getString("msgQuantityCannotBeLess"));
			return false;
		}
				        
        return true;
    }

}
