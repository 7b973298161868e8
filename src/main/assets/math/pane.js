/* Renders MathPane's blocks: labels, display formulas, and text with inline $…$ math and links. */
var OfflineMath = (function () {
  'use strict';
  // The same pattern as References.LINK.
  var LINK = /(?:H~|~)?\\(?:ref|eqref)\{([^}]+)\}|\\hyperref\[([^\]]+)\]\{([^{}]+)\}/g;

  function escape(text) {
    return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
      .replace(/"/g, '&quot;').replace(/'/g, '&#39;');
  }

  function math(tex, display) {
    try {
      return katex.renderToString(tex, { displayMode: display, throwOnError: false });
    } catch (error) {
      return escape(tex);
    }
  }

  function links(text, targets, colors) {
    var out = '', last = 0, match;
    LINK.lastIndex = 0;
    while ((match = LINK.exec(text)) !== null) {
      var reference = match[1] || match[2];
      var label = match[3] || targets[reference] || reference;
      out += escape(text.substring(last, match.index))
        + '<a href="#" class="ref" style="color:' + colors.accent + '" onclick="NativeMath.open('
        + escape(JSON.stringify(reference)) + ');return false">' + escape(label) + '</a>';
      last = LINK.lastIndex;
    }
    return out + escape(text.substring(last));
  }

  function text(value, targets, colors) {
    // Odd pieces between dollar signs are inline math.
    return String(value).split('$').map(function (piece, index) {
      return index % 2 ? math(piece, false) : links(piece, targets, colors);
    }).join('');
  }

  function render(payload) {
    var colors = payload.colors || {}, targets = payload.targets || {};
    var html = (payload.blocks || []).map(function (block) {
      var label = block.label ? '<div class="label" style="color:' + colors.muted + '">' + escape(block.label) + '</div>' : '';
      var body = block.formula
        ? '<div class="formula">' + math(block.text || '', true) + '</div>'
        : '<div class="text">' + text(block.text || '', targets, colors) + '</div>';
      return '<div class="block" style="border-bottom:1px solid ' + colors.border + '">' + label + body + '</div>';
    }).join('');
    var pane = document.getElementById('pane');
    pane.style.color = colors.ink;
    pane.innerHTML = html;
    NativeMath.size(document.body.scrollHeight);
  }

  return { render: render };
})();
