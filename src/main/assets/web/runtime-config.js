// Settings of this web bundle, read by online.js.
window.letterConfig = { deviceKeyName: 'letter-device-key', draftName: 'letter-draft' };
