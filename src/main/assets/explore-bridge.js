// Injected by ExploreActivity at the start and the finish of each page load, with the config in
// place. A tap on a link to `<explore>/space/<id>` opens that space through
// `ArrivalPanel.openSpace(id, code)` instead of loading the page.
(function (config) {
  // The script runs twice on one page: the second run must not add a second handler.
  if (window.__arrivalBridge) {
    return;
  }
  window.__arrivalBridge = true;
  var prefix = config.explore + '/space/';
  document.addEventListener('click', function (event) {
    var link = event.target.closest && event.target.closest('a[href]');
    if (!link) {
      return;
    }
    var url = new URL(link.href, location.href);
    var path = url.origin + url.pathname;
    var id = path.slice(prefix.length);
    if (path.indexOf(prefix) !== 0 || !id || id.indexOf('/') >= 0) {
      return;
    }
    event.preventDefault();
    ArrivalPanel.openSpace(decodeURIComponent(id), url.searchParams.get('code'));
  }, true);
})(__CONFIG__);
