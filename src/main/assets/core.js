/* The app's calculation core: casting, birth pillars, case export and Yilin statistics. */
(function (global) {
  'use strict';
  var GANZHI_STEMS = '甲乙丙丁戊己庚辛壬癸', GANZHI_BRANCHES = '子丑寅卯辰巳午未申酉戌亥';
  // Casting numbers pick trigrams in this order; a remainder of 0 is the eighth, 黄.
  var CAST_ORDER = ['黄', '键', '兑', '离', '震', '巽', '贯', '艮'];
  var LINE_LABELS = [['初九', '初六', '初爻'], ['九二', '六二'], ['九三', '六三'],
    ['九四', '六四'], ['九五', '六五'], ['上九', '上六', '尚九', '尚六']];
  var bundle = null, byCode = {}, byId = {}, pillarHexagram = {};

  function fail(message) { throw new Error(message); }
  function require(condition, message) { if (!condition) fail(message); }

  function name(node, names) {
    return names && Object.prototype.hasOwnProperty.call(names, node.id) ? names[node.id] : node.sourceName;
  }

  function lineRecord(node, line) {
    var records = node.records || [];
    for (var i = 0; i < records.length; i++) {
      if (LINE_LABELS[line - 1].indexOf(records[i].label) >= 0) return records[i];
    }
    return null;
  }

  // The same precedence as Library.original and Library.translation.
  function texts(record, published) {
    if (!record) return { original: '', translation: '' };
    var version = published && published[record.id];
    var original = version && 'original' in version ? String(version.original) : record.textTex || '';
    var translation = version && 'translation' in version
      ? (version.translation == null ? '' : String(version.translation))
      : record.translationTex == null ? '' : String(record.translationTex);
    return { original: original, translation: translation };
  }

  function cast(command) {
    var numbers = command.numbers || [], publication = command.publication || {};
    require(numbers.length === 3, '请填写三个 100–999 的整数。');
    for (var i = 0; i < 3; i++) {
      require(numbers[i] === Math.floor(numbers[i]) && numbers[i] >= 100 && numbers[i] <= 999,
        '请填写三个 100–999 的整数。');
    }
    var trigrams = bundle.corpus.trigrams;
    var upper = CAST_ORDER[numbers[0] % 8], lower = CAST_ORDER[numbers[1] % 8];
    var moving = numbers[2] % 6 === 0 ? 6 : numbers[2] % 6;
    var code = trigrams[lower] + trigrams[upper];
    var flipped = code.substring(0, moving - 1) + (code.charAt(moving - 1) === '1' ? '0' : '1') + code.substring(moving);
    var node = byCode[code], target = byCode[flipped];
    var line = texts(lineRecord(node, moving), publication.records);
    var changedLine = texts(lineRecord(target, moving), publication.records);
    var now = new Date().toISOString();
    return {
      hexagramId: node.id, hexagramName: name(node, publication.names), sourceCode: code,
      movingLine: moving, numbers: numbers, subject: command.subject || '',
      original: line.original, translation: line.translation,
      changed: { hexagramId: target.id, hexagramName: name(target, publication.names), sourceCode: flipped,
        original: changedLine.original, translation: changedLine.translation },
      createdAt: now, occurredAt: now, accuracy: 'unreviewed', memberships: []
    };
  }

  function cycleIndex(stem, branch) {
    for (var i = 0; i < 60; i++) if (i % 10 === stem && i % 12 === branch) return i;
    return -1;
  }

  function pad(value, width) {
    var text = String(value);
    while (text.length < width) text = '0' + text;
    return text;
  }

  // Follows CalendarInfo.query rule for rule, so the case editor and the date lookup agree.
  function birth(command) {
    var form = command.birth || {}, mode = form.mode, date = String(form.date || ''), time = String(form.time || '');
    var parts = date.split('-');
    require(parts.length === 3, '请选择年月日。');
    var year = parseInt(parts[0], 10), month = parseInt(parts[1], 10), day = parseInt(parts[2], 10);
    require(year >= 1 && year <= 9999 && month >= 1 && month <= 12 && day >= 1, '日期无效。');
    var hasTime = time.replace(/\s/g, '') !== '', hour = 12, minute = 0;
    if (hasTime) {
      var clock = time.split(':');
      require(clock.length === 2, '请选择时刻。');
      hour = parseInt(clock[0], 10);
      minute = parseInt(clock[1], 10);
      require(hour >= 0 && hour < 24 && minute >= 0 && minute < 60, '时刻无效。');
    }
    var solar, lunar;
    if (mode === 'lunar') {
      var target = form.leap ? -month : month, matched = null, months = LunarYear.fromYear(year).getMonths();
      for (var i = 0; i < months.length; i++) {
        if (months[i].getYear() === year && months[i].getMonth() === target) matched = months[i];
      }
      require(matched !== null && day <= matched.getDayCount(), '该农历月份、闰月或日期无效。');
      lunar = Lunar.fromYmdHms(year, target, day, hour, minute, 0);
      solar = lunar.getSolar();
    } else {
      require(mode === 'solar' && day <= SolarUtil.getDaysOfMonth(year, month), '公历日期无效。');
      solar = Solar.fromYmdHms(year, month, day, hour, minute, 0);
      lunar = solar.getLunar();
    }
    var displayMonth = Math.abs(lunar.getMonth());
    var monthIndex = cycleIndex((lunar.getYearGanIndex() % 5 * 2 + displayMonth + 1) % 10, (displayMonth + 1) % 12);
    var pillars = form.calendarRule === 'solar-terms'
      ? [lunar.getYearInGanZhiExact(), lunar.getMonthInGanZhiExact()]
      : [lunar.getYearInGanZhi(), GANZHI_STEMS.charAt(monthIndex % 10) + GANZHI_BRANCHES.charAt(monthIndex % 12)];
    pillars.push(lunar.getDayInGanZhiExact());
    pillars.push(form.hourMode === 'pillar' ? String(form.hourPillar || '') : hasTime ? lunar.getTimeInGanZhi() : '');
    var result = JSON.parse(JSON.stringify(form));
    result.solarDate = pad(solar.getYear(), 4) + '-' + pad(solar.getMonth(), 2) + '-' + pad(solar.getDay(), 2);
    result.lunarDate = (lunar.getMonth() < 0 ? '闰月 ' : '') + pad(lunar.getYear(), 4) + '-' + pad(displayMonth, 2) + '-' + pad(lunar.getDay(), 2);
    return { birth: result, pillars: pillars };
  }

  function csvCell(value) {
    return '"' + String(value == null ? '' : value).replace(/"/g, '""') + '"';
  }

  function exportCases(command) {
    var scopes = command.scopes || [], names = (command.publication || {}).names;
    var cases = (command.cases || []).filter(function (item) { return scopes.indexOf(item.visibility) >= 0; });
    if (command.format === 'json') {
      var libraries = scopes.map(function (scope) {
        return { scope: scope, cases: cases.filter(function (item) { return item.visibility === scope; }) };
      });
      return { filename: 'yixue-cases.json',
        body: JSON.stringify({ format: 'yixue-bazi-cases', exportedAt: new Date().toISOString(), libraries: libraries }, null, 2) };
    }
    var header = ['名称', '身份', '性别', '标签'];
    ['年柱', '月柱', '日柱', '时柱'].forEach(function (label) {
      header.push(label, label + '配卦', label + '上卦', label + '下卦');
    });
    header.push('出生信息', '说明');
    var rows = [header.map(csvCell).join(',')];
    cases.forEach(function (item) {
      var row = [item.name, item.identityName, item.gender, (item.tags || []).join('、')];
      for (var i = 0; i < 4; i++) {
        var pillar = (item.pillars || [])[i] || '', node = byId[pillarHexagram[pillar]];
        row.push(pillar, node ? name(node, names) : '', node ? node.upper : '', node ? node.lower : '');
      }
      row.push(item.birthInfo, item.description);
      rows.push(row.map(csvCell).join(','));
    });
    return { filename: 'yixue-cases.csv', body: '\uFEFF' + rows.join('\r\n') + '\r\n' };
  }

  function yilinStatistics(command) {
    var patches = command.patches || {}, groups = {};
    function add(key, label, id) {
      (groups[key] = groups[key] || { name: label, ids: [] }).ids.push(id);
    }
    bundle.yilinCorpus.entries.forEach(function (entry) {
      var patch = patches[entry.id];
      var original = patch && 'original' in patch ? patch.original : entry.original;
      // Labels belong to the text they were read from, as YilinScreens.showLabels shows them.
      if (!entry.labels || entry.labelSource !== original) return;
      var parts = String(entry.labels).split(' · ');
      if (parts[0]) add('theme:' + parts[0], parts[0], entry.id);
      if (parts[1]) add('outcome:' + parts[1], parts[1], entry.id);
    });
    return { groups: groups };
  }

  var routes = { cast: cast, birth: birth, exportCases: exportCases, yilinStatistics: yilinStatistics };

  global.Offline = {
    dispatch: function (id, type, command) {
      var response;
      try {
        if (!routes[type]) fail('未知的计算请求。');
        response = routes[type](command || {});
      } catch (error) {
        response = { error: error && error.message ? error.message : String(error) };
      }
      NativeCore.reply(id, JSON.stringify(response));
    }
  };

  var request = new XMLHttpRequest();
  request.onload = function () {
    bundle = JSON.parse(request.responseText);
    bundle.corpus.nodes.forEach(function (node) { byCode[node.sourceCode] = node; byId[node.id] = node; });
    bundle.ganzhi.forEach(function (row) { pillarHexagram[row.name] = row.hexagramId; });
    NativeCore.ready();
  };
  request.open('GET', 'bundle.json');
  request.send();
})(this);
