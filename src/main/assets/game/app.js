// Builds the screens that MainActivity drives: its boot probe reads window.CartBoot, its pause
// script and its Back route table click the buttons by id and read #game-shell's data-screen.
// The game itself is not packaged here; the play screen shows one placeholder shape.
(function () {
  window.CartBoot = {status: 'loading'};

  // Each screen: its heading and its buttons as [id, label, target screen]. The audio screen
  // closes back to the screen it was opened from.
  var screens = {
    hub: ['欢迎来到灯下小摊', [['hub-welcome-btn', '进入小吃街', 'home']]],
    home: ['小吃街', [['', '出摊', 'title'], ['', '商店', 'shop'], ['', '进货', 'supplies'],
      ['', '故事', 'story'], ['', '声音', 'audio']]],
    title: ['选择关卡', [['', '第一关', 'play'], ['level-back-btn', '返回', 'home']]],
    play: ['营业中', [['pause-btn', '暂停', 'pause'], ['', '声音', 'audio'], ['', '收摊', 'end']]],
    pause: ['已暂停', [['resume-btn', '继续', 'play']]],
    end: ['今天收摊了', [['home-btn', '回小吃街', 'home']]],
    shop: ['商店', [['shop-close', '关闭', 'home']]],
    supplies: ['进货', [['supply-back', '返回', 'home']]],
    story: ['故事', [['story-close', '关闭', 'home']]],
    audio: ['声音', [['audio-close', '关闭', '']]]
  };

  var full = document.createElement('button');
  full.id = 'full-btn';
  full.textContent = '全屏';
  full.onclick = function () {
    var root = document.documentElement;
    if (root.requestFullscreen) root.requestFullscreen().catch(function () {});
  };
  document.body.appendChild(full);

  var shell = document.createElement('main');
  shell.id = 'game-shell';
  document.body.appendChild(shell);
  var opener = 'home';

  function show(name) {
    if (name === 'audio') opener = shell.dataset.screen;
    shell.dataset.screen = name;
    for (var i = 0; i < shell.children.length; i++)
      shell.children[i].hidden = shell.children[i].dataset.name !== name;
  }

  var canvas;
  Object.keys(screens).forEach(function (name) {
    var section = document.createElement('section');
    section.dataset.name = name;
    var heading = document.createElement('h1');
    heading.textContent = screens[name][0];
    section.appendChild(heading);
    if (name === 'play') {
      canvas = document.createElement('canvas');
      canvas.width = 240;
      canvas.height = 160;
      section.appendChild(canvas);
    }
    screens[name][1].forEach(function (b) {
      var button = document.createElement('button');
      if (b[0]) button.id = b[0];
      button.textContent = b[1];
      button.onclick = function () { show(b[2] || opener); };
      section.appendChild(button);
    });
    shell.appendChild(section);
  });
  show('hub');

  var context = canvas.getContext('2d');
  if (!context) {
    window.CartBoot = {status: 'error', code: 'BOOT-CANVAS'};
    return;
  }
  // A placeholder for the stall: one lantern-coloured disc.
  context.fillStyle = 'rgb(224, 168, 88)';
  context.beginPath();
  context.arc(120, 80, 48, 0, 2 * Math.PI);
  context.fill();
  window.CartBoot = {status: 'ready'};
})();
