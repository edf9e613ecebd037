// Joins the page to the app: messages go out through LetterNative, events come back on window.
(function () {
  var config = window.letterConfig;
  var offered = 0;
  function post(message) { if (window.LetterNative) window.LetterNative.postMessage(message); }
  function element(id) { return document.getElementById(id); }
  function deviceKey() {
    var key = localStorage.getItem(config.deviceKeyName);
    if (!key) {
      var bytes = crypto.getRandomValues(new Uint8Array(32));
      key = btoa(String.fromCharCode.apply(null, bytes)).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
      localStorage.setItem(config.deviceKeyName, key);
    }
    return key;
  }

  window.addEventListener('letter-update-state', function (event) {
    var state = event.detail;
    offered = state.version || 0;
    element('update').textContent = 'Bản web ' + state.webVersion + ': ' + state.phase
      + (state.total ? ' ' + state.loaded + '/' + state.total : '')
      + (state.nativeRequired ? ' (cần cập nhật app)' : '') + (state.message ? ' ' + state.message : '');
    element('install').hidden = state.phase !== 'available' || state.nativeRequired;
  });
  window.addEventListener('letter-notification-available', function (event) {
    element('notifications').hidden = !event.detail;
  });
  window.addEventListener('letter-open', function (event) {
    element('letter').textContent = 'Thư ' + event.detail;
    element('letter').hidden = false;
  });

  // Back closes an open letter first; otherwise the app closes.
  window.handleNativeBack = function () {
    if (element('letter').hidden) return false;
    element('letter').hidden = true;
    return true;
  };
  window.saveDraft = function () { localStorage.setItem(config.draftName, element('draft').value); };

  element('check').onclick = function () { post('check-update'); };
  element('install').onclick = function () { post('install-update:' + offered); };
  element('notifications').onclick = function () { post('notification-settings'); };
  element('dark').onclick = function () { document.body.className = 'dark'; post('theme:dark'); };
  element('light').onclick = function () { document.body.className = ''; post('theme:light'); };
  element('avatar').onchange = function () {
    var file = this.files[0];
    if (!file) return;
    element('avatar-preview').src = URL.createObjectURL(file);
    element('avatar-preview').hidden = false;
  };
  element('draft').value = localStorage.getItem(config.draftName) || '';

  post('ready');
  post('notification-session:' + deviceKey());
})();
