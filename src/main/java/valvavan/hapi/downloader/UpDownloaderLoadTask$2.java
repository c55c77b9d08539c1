/*
 * Gives LoadTaskAccess callers a way to reach the task's package-private setChunk.
 */
package valvavan.hapi.downloader;

import com.valvavan.hapi.access.LoadTaskAccess;

import valvavan.chunkstores.Chunk;

final class UpDownloaderLoadTask$2 extends LoadTaskAccess {

	@Override
	public void setChunk(final UpDownloaderLoadTask task, final Chunk chunk) {
		task.setChunk(chunk);
	}
}
