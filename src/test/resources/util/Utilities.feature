Feature: Karate-side utilities

  Background:
    * def KarateJavaUtil = Java.type('gw.gtapi.util.KarateJavaUtil')
    * def util = new KarateJavaUtil(karate)
    * def errorOf = function(f) { try { f(); return null } catch (e) { return e.message } }

  Scenario: Words, dates, deltas and sorting
    * def words = util.randomWordPair()
    * match words == '#regex [a-z]+ [a-z]+'
    * def today = util.today().toString()
    * match today == '#regex \\d{4}-\\d{2}-\\d{2}'
    * match util.todayMidnight().toString() == today + 'T00:00:00.000Z'
    * match util.now().toString() == '#regex \\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z'
    * match util.parseDateTime('2020-01-02T03:04:05.678Z').plusDays(1).toString() == '2020-01-03T03:04:05.678Z'
    * def source = { name: 'ann', address: { city: 'Oslo', zip: '0150' }, age: 30 }
    * def delta = { address: { city: 'Bergen' }, age: null }
    * match util.applyJsonDelta(source, delta) == { name: 'ann', address: { city: 'Bergen', zip: '0150' } }
    * def older = { name: 'ann', age: 40, address: { city: 'Oslo' } }
    * def younger = { name: 'ann', age: 30, address: { city: 'Bergen' } }
    * match util.sortExampleHelper(older, younger, 'name,age') == 1
    * match util.sortExampleHelper(older, younger, 'name,-age') == -1
    * match util.sortExampleHelper(older, younger, 'address.city') == '#? _ > 0'

  Scenario: Read a JSON template with arguments
    * def args = 'kept'
    * def user = util.readWithArgs('classpath:util/user-template.json', { name: 'ann' })
    * match user == { name: 'ann', role: 'guest' }
    * match args == 'kept'
    * match errorOf(function() { util.readWithArgs('classpath:util/user-template.json', {}) }) contains 'The required arguments [name] were not specified'
    * match errorOf(function() { util.readWithArgs('classpath:util/unprefixed-template.json', {}) }) contains 'without the \'args.\' prefix'

  Scenario: Setup bridge
    * def servletUrl = 'http://127.0.0.1:8080/app'
    * def Bridge = Java.type('gw.gtapi.util.setup.KarateSetupBridgeImpl')
    * def bridge = new Bridge(karate, 'servletUrl')
    * match bridge.getServletUrl() == servletUrl
    * def configured = new Bridge(karate, { url: 'http://127.0.0.1:9090' }, 'url')
    * match configured.getServletUrl() == 'http://127.0.0.1:9090'
    * def text = bridge.readAsString('classpath:util/user-template.json')
    * match text contains '"#(args.name)"'
    * match bridge.readBytes('classpath:util/user-template.json').length == text.length
    * def json = bridge.readWithArgs('classpath:util/user-template.json', { name: 'ann' })
    * match json == '{"name":"ann","role":"guest"}'

  Scenario: Wait for the server
    * def ServerCheck = Java.type('gw.gtapi.util.KarateUtilitiesTest$ServerCheck')
    * eval ServerCheck.ensure(karate, servletUrl)
    * eval ServerCheck.ensure(karate, servletUrl)

  Scenario: Clean up after the scenario
    * configure afterScenario = function() { Java.type('gw.gtapi.util.KarateCleanup').cleanUpAfterScenario(karate) }
    * def order = 'pizza'

  @retainVars
  Scenario: Retain variables after the scenario
    * configure afterScenario = function() { Java.type('gw.gtapi.util.KarateCleanup').cleanUpAfterScenario(karate) }
    * def order = 'pizza'

  Scenario: Print variables for debugging
    * def fixture = call read('classpath:util/Utilities.feature@fixture')
    * def user = util.readWithArgs('classpath:util/user-template.json', { name: 'ann' })
    * def count = 3
    * eval Java.type('gw.gtapi.util.KarateDebugUtil').breakpoint(karate)

  @fixture
  Scenario: Fixture for debugging
    * def accountId = 'acc-1'
