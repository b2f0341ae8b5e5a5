const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

test('a tap on a space link opens it once; a tap on another link opens nothing', () => {
  const calls = [];
  const listeners = [];
  const page = vm.createContext({
    ArrivalPanel: { openSpace: (id, code) => calls.push([id, code]) },
    document: { addEventListener: (type, listener) => listeners.push(listener) },
    location: { href: 'https://explore.example.com/' },
    URL,
  });
  page.window = page;
  const bridge = fs.readFileSync(`${__dirname}/../../main/assets/explore-bridge.js`, 'utf8')
    .replace('__CONFIG__', '{"explore": "https://explore.example.com"}');
  vm.runInContext(bridge, page);
  vm.runInContext(bridge, page);
  const tap = (href) => listeners.forEach((listener) => listener({ target: { closest: () => ({ href }) }, preventDefault() {} }));
  tap('https://explore.example.com/space/a%20b?code=42');
  tap('https://explore.example.com/about');
  assert.deepStrictEqual(calls, [['a b', '42']]);
});
