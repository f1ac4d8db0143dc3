// Live!Wave AIO: 画面に固定するジョグダイヤル。現在の周波数を表示し、
// ドラッグまたはホイールで 1ノッチ 1kHz (UartService.lastSnapIntervalHz の既定値) ずつ送る。
(function () {
  var STEP_KHZ = 1;
  var PX_PER_NOTCH = 20;

  function init() {
    var LW = window.LiveWave;
    var dial = document.createElement("div");
    dial.style.cssText = "position:fixed;right:16px;bottom:16px;width:112px;height:112px;" +
      "border-radius:50%;background:#0F2544;border:6px solid #0284c7;color:#fff;" +
      "font:bold 16px sans-serif;display:flex;align-items:center;justify-content:center;" +
      "z-index:2147483647;touch-action:none;user-select:none;cursor:ns-resize;box-sizing:border-box";
    document.body.appendChild(dial);

    function show(f) { dial.textContent = f == null ? "---.---" : f.toFixed(3); }

    // 現在の周波数が分かるまでは回しても送らない
    function turn(notches) {
      if (LW.freq == null || notches === 0) return;
      var khz = Math.round(LW.freq * 1000) + notches * STEP_KHZ;
      LW.send((khz / 1000).toFixed(3));
    }

    var lastY = null;
    var dragged = 0;
    dial.addEventListener("pointerdown", function (e) {
      lastY = e.clientY;
      dragged = 0;
      dial.setPointerCapture(e.pointerId);
    });
    dial.addEventListener("pointermove", function (e) {
      if (lastY === null) return;
      dragged += lastY - e.clientY;
      lastY = e.clientY;
      var notches = dragged > 0 ? Math.floor(dragged / PX_PER_NOTCH) : Math.ceil(dragged / PX_PER_NOTCH);
      dragged -= notches * PX_PER_NOTCH;
      turn(notches);
    });
    dial.addEventListener("pointerup", function () { lastY = null; });
    dial.addEventListener("pointercancel", function () { lastY = null; });
    dial.addEventListener("wheel", function (e) {
      e.preventDefault();
      turn(e.deltaY < 0 ? 1 : -1);
    }, { passive: false });

    LW.listeners.push(show);
    show(LW.freq);
  }

  if (document.readyState === "loading") {
    document.addEventListener("DOMContentLoaded", init);
  } else {
    init();
  }
})();
