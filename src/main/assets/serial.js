// Live!Wave AIO: このページの配信元 (ws://127.0.0.1:8765) へ WebSocket で周波数を送る。
// 周波数ボタンのタップで送信し、最後に送った / 他クライアントから中継された周波数を現在値とする。
(function () {
  var LW = window.LiveWave = { freq: null, listeners: [] };
  var ws = null;

  function setFreq(text) {
    var f = parseFloat(text);
    if (isNaN(f)) return;
    LW.freq = f;
    LW.listeners.forEach(function (listener) { listener(f); });
  }

  function connect() {
    ws = new WebSocket("ws://" + location.host + "/");
    ws.onmessage = function (e) {
      if (String(e.data).indexOf("MODE:") !== 0) setFreq(e.data);
    };
    // 切れたら開き直す
    ws.onclose = function () { setTimeout(connect, 1000); };
  }

  LW.send = function (text) {
    if (ws && ws.readyState === WebSocket.OPEN) ws.send(String(text));
    setFreq(text);
  };

  document.addEventListener("click", function (e) {
    var button = e.target.closest ? e.target.closest(".lw-freq") : null;
    if (!button) return;
    e.preventDefault();
    e.stopPropagation();
    LW.send(button.getAttribute("data-freq"));
  }, true);

  connect();
})();
