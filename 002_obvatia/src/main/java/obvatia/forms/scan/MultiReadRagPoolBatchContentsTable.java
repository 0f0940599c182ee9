/*
 * Drives a rag-pool multi-read batch contents table, with a header where the user must pick a rag
 * reason and a reason code before scanning can start. The constructor loads both choice lists from
 * the app server. createHeaderPanel restores the last-used codes from LastUserProperties, builds
 * the fields and Select buttons, and shows the restored values. Each Select button opens a
 * DialogMultiReadSelect over its list and stores the pick. After each pick, the parent MultiRead's
 * start button is enabled only while both selections are non-null. Table rows come from the scan
 * manager for the inherited multiReadScanBatchID.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.bl.scan.RagReason;
import obvatia.models.scan.MultiReadRagPoolBatchContentsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class MultiReadRagPoolBatchContentsTable extends MultiReadBatchContentsTable
{
    /**
     * Loaded in createHeaderPanel. The button handlers use it for dialog titles, so they depend on
     * the header having been built.
     */
    private ABSResourceBundle         res;

    private JLabel                    lblRagReason;
    private JLabel                    lblReasonCode;
    private JABSRedisplayField        txtRagReason;
    private JABSRedisplayField        txtReasonCode;

    private JABSButton                btnRagReason;
    private JABSButton                btnReasonCode;
    /**
     * The dialogs are kept so the next click and actionDestroy can dispose the previous instance.
     */
    private DialogMultiReadSelect     dialogRagReason;
    private DialogMultiReadSelect     dialogReasonCode;
    /**
     * A null value means nothing is chosen yet. Both must be non-null for the start button to be
     * enabled.
     */
    private RagReason                 selectedRagReason;
    private ReasonCode                selectedReasonCode;
    private MultiRead                 multiReadParent;

    /**
     * Filled by the constructor. If loading fails, the list becomes empty, so the dialogs still
     * open but offer no choices.
     */
    private ArrayList< ReasonCode >   reasonCodes                = null;
    private ArrayList< RagReason >    ragReasons                 = null;

    public MultiReadRagPoolBatchContentsTable( final Frame f, final MultiRead multiReadParent_ )
    {
        super( f, 32 );
        multiReadParent = multiReadParent_;
        
        // get reason codes
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition( "filterForDialog", 1, "RagPoolMultiRead", 9 );
            sc.addCondition( "garmentReason", 1, "Y", 10 );    //OR
            sc.addCondition( "linenReason", 1, "Y", 9 );

            // If this call throws, the error goes to ExceptionHandler and construction goes on
            // with an empty list, so a server failure never stops the table being built.
            reasonCodes = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll( sc, ReasonCode.class );
        }
        catch( Exception e )
        {
            reasonCodes = new ArrayList<>();
            ExceptionHandler.handle( e );
        }
        
        // get rag reasons
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition( "active", 1, "Y", 9 );
            sc.addCondition( "filterForDialog", 1, "RagPoolMultiRead", 9 );            
            ragReasons = ProxyAppServer.getInstance().getScanMgr().genericGetAll( sc, RagReason.class );
            // Sorted ascending by code with String-style compareTo, so "A2" comes before "B1". An
            // exception from the fetch or the sort is caught below, and the list becomes empty.
            Collections.sort(ragReasons, (r1, r2) -> r1.getCode().compareTo(r2.getCode()));
        }
        catch( Exception e )
        {
            ragReasons = new ArrayList<>();
            ExceptionHandler.handle( e );
        }
    }

    /**
     * conditions_ is ignored. The contents always come from the scan manager for the current
     * multiReadScanBatchID.
     */
    public Collection< MultiReadInscanBatchContents > getCollection( final SelectionCriteria conditions_ )
            throws Exception
    {
        return ProxyAppServer.getInstance().getScanMgr()
                .getAllContentsForBatch( multiReadScanBatchID, true );
    }

    /**
     * The dialog gets this table, the current access level and the shared tableModel, so edits
     * made in it act on the rows shown here.
     */
    protected DataEntryFormIC createDataEntryDialog()
            throws Exception
    {
        return new MultiReadScanBatchContentProductAndSizeDialog(
                this, getAccessLevel(), tableModel );
    }

    protected IABSTableModel initTableModel()
    {
        return new MultiReadRagPoolBatchContentsTableModel();
    }

    /**
     * View columns map to model columns 0 and 1 in that order. Each width is the matching entry of
     * getColumnSizes().
     */
    protected TableColumnModel initTableColumnModel()
    {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn( new TableColumn( 0, getColumnSizes().get( 0 ) ) );
        tcm.addColumn( new TableColumn( 1, getColumnSizes().get( 1 ) ) );

        return tcm;
    }
    
    public ArrayList< Integer > getColumnSizes()
    {
        return null;
    }

    @Override
    protected void createHeaderPanel()
    {
        // The stored selections are loaded before the text fields exist.
        // displayRagReasonAndReasonCode at the end of this method then shows them, once the fields
        // can receive text.
        super.createHeaderPanel();
        setStoredReasonCodeAndRagReason();

        res = ABSResourceBundle.getBundle( "MultiReadScan_Res" );
        ABSGridBagPanel localHeaderPanel = new ABSGridBagPanel();
        // Replaces the panel that super.createHeaderPanel() assigned, so headerPanel ends up
        // holding only the grid built here, placed at NORTH.
        headerPanel = new JPanel( new BorderLayout() );
        lblRagReason = new JLabel( res.getString( "lblRagReason" ) );
        lblReasonCode = new JLabel( res.getString( "lblReasonCode" ) );

        txtRagReason = new JABSRedisplayField();
        txtRagReason.setFont( ABSScanSettings.IDCODE_FONT );
        txtRagReason.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblRagReason.setFont( ABSScanSettings.IDCODE_FONT );
        txtReasonCode = new JABSRedisplayField();
        txtReasonCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtReasonCode.setFont( ABSScanSettings.IDCODE_FONT );
        lblReasonCode.setFont( ABSScanSettings.IDCODE_FONT );
        btnRagReason = new JABSButton( res.getString( "lblSelect" ) );
        btnReasonCode = new JABSButton( res.getString( "lblSelect" ) );
        btnRagReason.setMargin( new Insets( 10, 18, 10, 18 ) );
        btnRagReason.setFont( ABSScanSettings.IDCODE_FONT );
        btnReasonCode.setMargin( new Insets( 10, 18, 10, 18 ) );
        btnReasonCode.setFont( ABSScanSettings.IDCODE_FONT );
        // The fields are read-only, so the text changes only through the Select buttons or the
        // stored values.
        txtRagReason.setEditable( false );
        txtReasonCode.setEditable( false );

        // Row 1 holds the rag reason and row 2 the reason code. Each row has a label, a field and
        // a Select button.
        localHeaderPanel.addAnchoredComponent( lblRagReason, 1, 1, 1, 1, GridBagConstraints.WEST );
        localHeaderPanel.addFilledComponent( txtRagReason, 1, 2, 2, 1, 1 );
        localHeaderPanel.addComponent( btnRagReason, 1, 4 );

        localHeaderPanel.addAnchoredComponent( lblReasonCode, 2, 1, 1, 1, GridBagConstraints.WEST );
        localHeaderPanel.addFilledComponent( txtReasonCode, 2, 2, 2, 1, 1 );
        localHeaderPanel.addComponent( btnReasonCode, 2, 4 );
        // Any older dialog is disposed, and a new one opens preselected with the current choice.
        // The result is read as soon as setVisible(true) returns. A null result keeps the previous
        // selection and text unchanged.
        btnRagReason.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                // replace any dialog left open from a previous selection
                if ( dialogRagReason != null )
                {
                    dialogRagReason.setVisible( false );
                    dialogRagReason.dispose();
                }
                dialogRagReason = new DialogMultiReadSelect( ragReasons,
                                                             selectedRagReason,
                                                             res.getString( "lblRagReason" ) );
                dialogRagReason.setVisible( true );
                RagReason chosen = ( RagReason ) dialogRagReason.getSelectedItem();
                if ( chosen != null )
                {
                    selectedRagReason = chosen;
                    // The text is the code, a space, then the description in the current language.
                    // A null description leaves "R1 " with a trailing space.
                    txtRagReason.setText( selectedRagReason.getCode() + " " + (selectedRagReason.getDescription( ABSSettings.getCurrentLanguage() ) != null
                                                                                     ? selectedRagReason.getDescription( ABSSettings.getCurrentLanguage() ) : "" )  );
                    // Recomputed after every accepted pick, so the parent's start button follows
                    // the two selections.
                    refreshStartButtonState();
                }
            }});

        btnReasonCode.addActionListener(new ActionListener(){

          @Override
          public void actionPerformed(ActionEvent e) {
              // replace any dialog left open from a previous selection
              if ( dialogReasonCode != null )
              {
                  dialogReasonCode.setVisible( false );
                  dialogReasonCode.dispose();
              }
              dialogReasonCode = new DialogMultiReadSelect( reasonCodes,
                                                            selectedReasonCode,
                                                            res.getString( "lblReasonCode" ) );
              dialogReasonCode.setVisible( true );
              // Same flow as the rag reason button, but over reasonCodes.
              ReasonCode chosen = ( ReasonCode ) dialogReasonCode.getSelectedItem();
              if ( chosen != null )
              {
                  selectedReasonCode = chosen;
                  txtReasonCode.setText( selectedReasonCode.getCode() + " " + (selectedReasonCode.getDescription( ABSSettings.getCurrentLanguage() ) != null
                                                                                     ? selectedReasonCode.getDescription( ABSSettings.getCurrentLanguage() ) : "" )  );
                  refreshStartButtonState();
              }
          }});

        headerPanel.add( localHeaderPanel, BorderLayout.NORTH );

        // show the stored selections
        displayRagReasonAndReasonCode();
    }

    public boolean shouldEnableStartButton()
    {
        // Both values must be chosen. One alone keeps scanning disabled.
        return selectedRagReason != null && selectedReasonCode != null;
    }
    
    /**
     * Pushes the current result of shouldEnableStartButton to the parent, which enables or
     * disables its start button to match.
     */
    private void refreshStartButtonState()
    {
        if(shouldEnableStartButton())
        {
            multiReadParent.enableStartButton(true);
        }
        else
        {
            multiReadParent.enableStartButton( false );
        }
    }
        
    /**
     * A null or empty stored code is skipped, so the selection stays unset. Each lookup has its
     * own try, so a failure in the first still lets the reason code be restored. This method does
     * not call refreshStartButtonState.
     */
    private void setStoredReasonCodeAndRagReason()
    {
        String lastMultiReadRagReason = null;
        try
        {
            lastMultiReadRagReason = LastUserProperties.getLastMultiReadRagReason();   
            if ( lastMultiReadRagReason != null && !lastMultiReadRagReason.equals( "" ) )
            {
                // The saved code is resolved to a full RagReason through the helper manager, with
                // the class, "RAGREASON", "code" and "RAGREASON_ID" passed as arguments.
                selectedRagReason = ( RagReason )ProxyAppServer.
                        getInstance().
                        getHelperMgr().
                        getPersistentObjectByCode(   RagReason.class, 
                                                     "RAGREASON", 
                                                     "code", 
                                                     "RAGREASON_ID", 
                                                     lastMultiReadRagReason );
            }
        } catch( Exception e )
        {
            ExceptionHandler.handle( e );
        }

        String lastMultiReadReasonCode = null;
        try
        {
            lastMultiReadReasonCode = LastUserProperties.getLastMultiReadReasonCode();
            if ( lastMultiReadReasonCode != null && !lastMultiReadReasonCode.equals( "" ) )
            {
                selectedReasonCode = (ReasonCode) ProxyAppServer.
                        getInstance().
                        getHelperMgr().
                        getPersistentObjectByCode( ReasonCode.class,
                                                   "REASONCODE",
                                                   "code",
                                                   "REASONCODE_ID",
                                                   lastMultiReadReasonCode );
            }
        } catch( Exception e )
        {
            ExceptionHandler.handle( e );
        }
    }

    /**
     * The null checks on the fields let this run safely before the header components exist. A null
     * selection leaves its field as it was.
     */
    private void displayRagReasonAndReasonCode()
    {
        if( selectedRagReason != null && txtRagReason != null )
        {
            txtRagReason.setText( selectedRagReason.getCode() + " " + (selectedRagReason.getDescription( ABSSettings.getCurrentLanguage() ) != null
                                                                             ? selectedRagReason.getDescription( ABSSettings.getCurrentLanguage() ) : "" )  );
        }
        
        if( selectedReasonCode != null && txtReasonCode != null )
        {
            txtReasonCode.setText( selectedReasonCode.getCode() + " " + (selectedReasonCode.getDescription( ABSSettings.getCurrentLanguage() ) != null 
                                                                               ? selectedReasonCode.getDescription( ABSSettings.getCurrentLanguage() ) : "" )  );
        }
    }

    /**
     * Only the field changes here. The text field and the start button are not refreshed.
     */
    public void setSelectedRagReason( final RagReason selectedRagReason_ )
    {
        selectedRagReason = selectedRagReason_;
    }

    public RagReason getSelectedRagReason()
    {
        return selectedRagReason;
    }

    /**
     * As with setSelectedRagReason, neither the text nor the start button state is updated.
     */
    public void setSelectedReasonCode( final ReasonCode selectedReasonCode_ )
    {
        selectedReasonCode = selectedReasonCode_;
    }

    public ReasonCode getSelectedReasonCode()
    {
        return selectedReasonCode;
    }

    /**
     * Both dialogs are disposed first, so none outlives the table. The result and poolJPO come
     * from the superclass.
     */
    @Override
    public boolean actionDestroy( boolean poolJPO )
    {
        if ( dialogReasonCode != null )
            dialogReasonCode.dispose();
        if ( dialogRagReason != null )
            dialogRagReason.dispose();
        return super.actionDestroy( poolJPO );
    }

}
