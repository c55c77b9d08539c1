/*
 * Factory that DedupService registers so that a service instance can be built for a given client.
 */
package valvavan.hapi;

final class DedupService$1 extends UpServiceFactory<DedupService> {
  @Override
  protected DedupService createService(Valvavan client) {
    return new DedupService(client);
  }
}
