// Account pages shell: nothing to wire beyond the server's markup.
(function () {
  document.documentElement.classList.add('account-shell-ready');
})();
