/*
 * Factory that lets the service registry build a DownloadManager for a given Valvavan instance.
 */
package valvavan.hapi.downloader;

import valvavan.hapi.UpServiceFactory;
import valvavan.hapi.Valvavan;

final class DownloadManager$1 extends UpServiceFactory<DownloadManager> {

	@Override
	protected DownloadManager createService(Valvavan valvavan) {
		return new DownloadManager(valvavan);
	}
}
