// Bundled web app entry. On the native page host (/chat?native_host=1) it tells the app that the
// page for this generation is ready; elsewhere the server's page runs as served.
(function () {
  var query = new URLSearchParams(window.location.search);
  if (query.get('native_host') !== '1') return;
  var generation = Number(query.get('native_page_generation') || '0');
  var bridge = window.XinglingNative;
  if (!bridge || typeof bridge.nativePageReady !== 'function') return;
  try {
    bridge.nativePageTrace(generation, 'bundle_loaded');
    bridge.nativePageReady(generation);
  } catch (error) {
    if (typeof bridge.nativePageFailed === 'function') bridge.nativePageFailed(generation, String(error));
  }
})();
