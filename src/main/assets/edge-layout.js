function (statusInsetPx) {
    var root = document.documentElement;
    root.style.setProperty('--status-bar-height', statusInsetPx / (window.devicePixelRatio || 1) + 'px');
    var element = document.elementFromPoint(window.innerWidth / 2, 1) || document.body;
    var clear = /^(transparent|rgba\(.*, 0\))$/;
    var color = 'rgba(0, 0, 0, 0)';
    for (; element && clear.test(color); element = element.parentElement) {
        color = getComputedStyle(element).backgroundColor;
    }
    var rgb = clear.test(color) ? [255, 255, 255] : color.match(/[\d.]+/g).map(Number);
    return 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2] >= 128;
}
