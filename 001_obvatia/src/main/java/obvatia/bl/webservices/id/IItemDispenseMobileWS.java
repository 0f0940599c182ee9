/*
 * Declares one web service call that takes a synchronize request and answers with a web user DTO.
 */
package obvatia.bl.webservices.id;

import obvatia.dto.id.ItemDispenseSyncronizeRequestDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;

public interface IItemDispenseMobileWS {

	public ItemDispenseWebUserDTO synchronizeData(ItemDispenseSyncronizeRequestDTO itemDispenseDownloadDTO);

}
