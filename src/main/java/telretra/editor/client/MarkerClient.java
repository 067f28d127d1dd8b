/*
 * Registers the renderer for marker entities by adding a MarkerRenderer factory for Markers.type()
 * to the sink given to register.
 */
package telretra.editor.client;

import telretra.compat.marker.Markers;

/**
 * MarkerClient, the client side of the marker entities: their renderer.
 **/
public final class MarkerClient
{
  private MarkerClient() {}

  /** Registers the marker renderer through the given sink. */
  public static void register(RendererSink sink)
  { sink.add(Markers.type(), MarkerRenderer::new); }
}
