Feature: First order scenarios

  Scenario: Order a pizza
    * def order = { size: 'large', toppings: ['olives'] }
