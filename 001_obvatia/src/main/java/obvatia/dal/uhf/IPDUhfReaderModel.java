package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfReaderModel;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfReaderModel extends IPersistenceDelegate<UhfReaderModel> {

}
